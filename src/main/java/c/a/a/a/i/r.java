package c.a.a.a.i;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

public class r implements q {

    private static volatile s e = null; // a singleton

    private final c.a.a.a.i.z.a a;
    private final c.a.a.a.i.z.a b;
    private final c.a.a.a.i.x.e_2 c_4;
    private final com.google.android.datatransport.runtime.scheduling.jobscheduling.m d;

    r(
            c.a.a.a.i.z.a eventClock,
            c.a.a.a.i.z.a uptimeClock,
            c.a.a.a.i.x.e_2 scheduler,
            com.google.android.datatransport.runtime.scheduling.jobscheduling.m jobInfoScheduler,
            com.google.android.datatransport.runtime.scheduling.jobscheduling.q jobScheduler) {
        this.a = eventClock;
        this.b = uptimeClock;
        this.c_4 = scheduler;
        this.d = jobInfoScheduler;
        jobScheduler.a();
    }

    private h b(l input) {
        h.a builder = h.a();
        builder.i(this.a.a());
        builder.k(this.b.a());
        builder.j(input.g());
        builder.h(new g_2(input.b(), input.d()));
        builder.g(input.c().a());
        return builder.d();
    }

    /**
     * 返回{@link r}的实例
     *
     * @throws IllegalStateException 如果{@link #f(Context)}没有先被调用
     */
    public static r c() {
        s component = e; // 只有当唯一的实例不为null才会返回出去
        if (component == null) {
            throw new IllegalStateException("Not initialized!");
        }
        return component.d();
    }

    private static Set<c.a.a.a.b_2> d(e_2 input) {
        if (input instanceof f_2) {
            return Collections.unmodifiableSet(((f_2) input).b());
        } else {
            return Collections.singleton(c.a.a.a.b_2.b("proto"));
        }
    }

    /**
     * 初始化唯一的实例。
     */
    public static void f(Context context) {
        if (e == null) {
            synchronized (r.class) {
                if (e == null) {
                    s.a builder = d_2.f();
                    builder.b(context);
                    e = builder.a();
                }
            }
        }
    }

    @Override
    public void a(l input, c.a.a.a.h callback) {
        this.c_4.a(
                input.f().e(input.c().c()), this.b(input), callback);
    }

    public com.google.android.datatransport.runtime.scheduling.jobscheduling.m e() {
        return d;
    }

    public c.a.a.a.g_2 g(e_2 input) {
        Set<c.a.a.a.b_2> supportedEncodings = d(input);
        m.a backendBuilder = m.a();
        backendBuilder.b(input.c());
        backendBuilder.c(input.a());
        m backendInfo = backendBuilder.a();
        return new n(supportedEncodings, backendInfo, this);
    }

}
