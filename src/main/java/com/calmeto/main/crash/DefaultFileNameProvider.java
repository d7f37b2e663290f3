/*
 * Singleton provider that always returns the same crash file name, which the crash handler passes
 * to the file logger.
 */
package com.calmeto.main.crash;

public class DefaultFileNameProvider implements FileNameProvider {

  private static final DefaultFileNameProvider INSTANCE = new DefaultFileNameProvider();

  private DefaultFileNameProvider() {}

  public static DefaultFileNameProvider getInstance() {
    return INSTANCE;
  }

  @Override
  public String getFileName() {
    return "java_exception.txt";
  }
}
