package com.huawei.android.pushagent.b.b;

import com.huawei.android.pushagent.a.e;
import com.huawei.android.pushagent.c.c.f;

/**
 * Worker thread that runs one query for its owner and hands any usable result back to it; failures
 * are logged, never thrown.
 */
class b extends Thread {
    final a a_3;

    b(a owner, String threadName) {
        super(threadName);
        this.a_3 = owner;
    }

    @Override
    public void run() {
        try {
            e result = f.a(this.a_3.d, this.a_3.b());
            if (result == null) {
                // A null reply is replaced by a fresh result built from the same field, so the
                // validity check below always has an object to test.
                result = new e(this.a_3.d);
            }
            // Only a result that passes V() reaches the owner; otherwise only the owner's a()
            // value is logged.
            if (result.V()) {
                a.access$3900(this.a_3, result);
            } else {
                com.huawei.android.pushagent.c.a.e.b("PushLogSC2705", "query trs error:" + this.a_3.a());
            }
        } catch (Exception e) {
            com.huawei.android.pushagent.c.a.e.c("PushLogSC2705", e.toString(), e);
        }
    }
}
