package com.teldeto.lagusundaniningmeida;

/** How the screens play their tracks: streamed (from the asset, the URL or its cached copy). */
public enum PlayerType {
    STREAM
}
