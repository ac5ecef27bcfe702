/*
 * Enumerates horizontal and vertical drag directions, visible only within this file.
 */
package com.taltavex.app

private enum class DragMode {
    Horizontal,
    Vertical
}
