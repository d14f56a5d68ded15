/*
 * Declares the component that supplies an r through d() and closes b()'s object on close(), built
 * via its nested a interface.
 */
package c.a.a.a.i;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

abstract class s implements Closeable {
    abstract c.a.a.a.i.x.j.c_2 b();

    @Override
    public void close() throws IOException {
        b().close();
    }

    abstract r d();

    /**
     * 需要一个上下文来构建{@link s}实例。
     */
    interface a {
        s a();

        a b(Context context);
    }
}
