package com.almevio.straykids;

/** How the screens play tracks. */
enum PlayerType {
    STREAM
}
