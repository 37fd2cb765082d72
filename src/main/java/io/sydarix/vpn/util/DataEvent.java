package io.sydarix.vpn.util;

/**
 * Event that carries no data and is used purely as a signal.
 */
public class DataEvent {

}
