package com.torvara.songs.zahrahits;

import java.io.Closeable;
import java.io.IOException;

/**
 * (Skeleton: to be written.)
 */
public final class StubServer implements Closeable {
    public static StubServer start(int port) throws IOException {
        return new StubServer();
    }

    @Override
    public void close() {
    }
}
