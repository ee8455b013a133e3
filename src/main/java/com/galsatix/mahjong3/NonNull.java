/*
 * Declares an empty annotation type with no members or targets.
 */
package com.galsatix.mahjong3;

public @interface NonNull {
}
