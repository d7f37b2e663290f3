/*
 * Supplies the name of the file a crash report is written to.
 */
package com.calmeto.main.crash;

public interface FileNameProvider {

  String getFileName();
}
