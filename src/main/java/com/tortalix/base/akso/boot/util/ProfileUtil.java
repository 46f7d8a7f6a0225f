/*
 * Declares a utility class with no members.
 */
package com.tortalix.base.akso.boot.util;

public class ProfileUtil {
}
