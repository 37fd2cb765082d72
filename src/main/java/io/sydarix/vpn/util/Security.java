/*
 * Empty class with no members or behaviour of its own.
 */
package io.sydarix.vpn.util;

public class Security {

}
