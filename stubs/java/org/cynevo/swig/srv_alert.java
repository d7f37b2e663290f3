package org.cynevo.swig;

/**
 * Stand-in for libtorrent's srv_alert (native engine, can't run here): an alert object the engine
 * posts; the stand-in engine posts none, so it carries nothing.
 */
public class srv_alert {
}
