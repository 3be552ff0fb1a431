/*
 * Exposes a boolean visual-sliding flag that an implementing type reads and sets.
 */
package com.example.teammanagement.util;

public interface ITmEntityMixin {
    boolean tm_isVisualSliding();
    void tm_setVisualSliding(boolean visual);
}
