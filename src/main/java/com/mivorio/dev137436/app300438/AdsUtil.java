/*
 * Declares a final class with no fields, constructors or methods.
 */
package com.mivorio.dev137436.app300438;

public final class AdsUtil {
}
