/*
 * Declares a marker annotation with no members and default class-file retention.
 */
package com.galsatix.mahjong3;

public @interface Nullable {
}
