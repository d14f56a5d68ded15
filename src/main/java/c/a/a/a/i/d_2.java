/*
 * Builds the object graph behind s: each dependency is held in an e.a.a field, and the value is
 * read through get(). All fields are assigned once in i, from the Context and from fields assigned
 * earlier. b() and d() return the values of h_3 and n_2, so closing the component closes h_3's
 * value. Instances are made only through the nested builder b_2, which stores the Context and
 * passes it to the private constructor.
 */
package c.a.a.a.i;

import android.content.Context;

import c.a.a.a.i.x.j.b0;
import c.a.a.a.i.x.j.c0;
import c.a.a.a.i.x.j.i0;

import java.util.concurrent.Executor;

final class d_2 extends s {
  private e.a.a<Executor> c_4;
  private e.a.a<Context> d;
  private e.a.a e;
  private e.a.a f;
  private e.a.a g;
  private e.a.a<b0> h_3;
  private e.a.a<com.google.android.datatransport.runtime.scheduling.jobscheduling.g_2> i_2;
  private e.a.a<com.google.android.datatransport.runtime.scheduling.jobscheduling.s> j_3;
  private e.a.a<c.a.a.a.i.x.c_2> k;
  private e.a.a<com.google.android.datatransport.runtime.scheduling.jobscheduling.m> l_2;
  private e.a.a<com.google.android.datatransport.runtime.scheduling.jobscheduling.q> m;
  private e.a.a<r> n_2;

  private d_2(Context context) {

    i(context);
  }

  public static s.a f() {
    return new b_2();
  }

  /**
   * Assignment order matters because later factories take earlier fields as arguments. For
   * example, d (the Context) feeds e, f, g and j_3, and h_3 must be set before j_3, k, l_2 and m
   * read it; reordering would hand them still-null fields.
   */
  private void i(final Context context) {
    this.c_4 = c.a.a.a.i.u.a.a.a(j.a());
    this.d = c.a.a.a.i.u.a.c_2.a(context);
    this.e = com.google.android.datatransport.runtime.backends.j.a(
        this.d, c.a.a.a.i.z.c_2.a(), c.a.a.a.i.z.d_2.a());
    this.f = c.a.a.a.i.u.a.a.a(
        com.google.android.datatransport.runtime.backends.l.a(
            this.d, (com.google.android.datatransport.runtime.backends.j) this.e));
    this.g = i0.a(this.d, c.a.a.a.i.x.j.f_2.a(), c.a.a.a.i.x.j.g_2.a());
    // h_3 gets the same two c.a.a.a.i.z factories that e receives, plus the g provider built just
    // above.
    this.h_3 =
        c.a.a.a.i.u.a.a.a(c0.a(c.a.a.a.i.z.c_2.a(), c.a.a.a.i.z.d_2.a(), c.a.a.a.i.x.j.h.a(), this.g));
    this.i_2 = c.a.a.a.i.x.g_2.b(c.a.a.a.i.z.c_2.a());
    this.j_3 =
        c.a.a.a.i.x.i.a(
            this.d,
            (e.a.a) this.h_3,
            (c.a.a.a.i.x.g_2) this.i_2,
            c.a.a.a.i.z.d_2.a());
    // h_3 fills two of the five parameters, so both slots share one provider.
    this.k =
        c.a.a.a.i.x.d_2.a(
            this.c_4,
            this.f,
            (c.a.a.a.i.x.i) this.j_3,
            (e.a.a) this.h_3,
            (e.a.a) this.h_3);
    this.l_2 =
        com.google.android.datatransport.runtime.scheduling.jobscheduling.n.a(
            this.d,
            this.f,
            (e.a.a) this.h_3,
            this.j_3,
            this.c_4,
            (e.a.a) this.h_3,
            c.a.a.a.i.z.c_2.a());
    this.m =
        com.google.android.datatransport.runtime.scheduling.jobscheduling.r.a(
            this.c_4, (e.a.a) this.h_3, this.j_3, (e.a.a) this.h_3);
    // The arguments line up with r's constructor: the two c.a.a.a.i.z clocks, k as the scheduler,
    // then l_2 and m. n_2 is the provider d() reads to hand out the r instance.
    this.n_2 =
        c.a.a.a.i.u.a.a.a(
            t.a(
                c.a.a.a.i.z.c_2.a(),
                c.a.a.a.i.z.d_2.a(),
                (e.a.a) this.k,
                this.l_2,
                this.m));

  }

  /**
   * s.close() calls this method and closes the returned object.
   */
  @Override
  c.a.a.a.i.x.j.c_2 b() {
    return h_3.get();
  }

  @Override
  r d() {
    return n_2.get();
  }

  /**
   * Holds the Context between b(Context) and a(); a() passes the stored Context and Context.class
   * to c.a.a.a.i.u.a.d_2.a before constructing d_2.
   */
  private static final class b_2 implements s.a {
    private Context a;

    @Override
    public s a() {
      c.a.a.a.i.u.a.d_2.a(a, Context.class);
      return new d_2(a);
    }

    @Override
    public s.a b(Context context) {
      c(context);
      return this;
    }

    /**
     * b(Context) delegates here. The argument goes through c.a.a.a.i.u.a.d_2.b before it is
     * stored, and the same builder is returned for chaining.
     */
    public b_2 c(Context context) {
      c.a.a.a.i.u.a.d_2.b(context);
      this.a = context;
      return this;
    }
  }
}
