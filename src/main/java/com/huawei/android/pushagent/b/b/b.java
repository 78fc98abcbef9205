/*
 * A named worker thread that, when started, calls f.a with the owner's d field and b() result,
 * then hands any result passing V() back to the owner.
 */
package com.huawei.android.pushagent.b.b;

import com.huawei.android.pushagent.a.e;
import com.huawei.android.pushagent.c.c.f;

class b extends Thread {
    final a owner;

    b(a owner, String threadName) {
        super(threadName);
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            e result = f.a(this.owner.d, this.owner.b());
            // A null result is replaced by a new e built from the same d field, so V() below is
            // never called on null.
            if (result == null) {
                result = new e(this.owner.d);
            }
            if (result.V()) {
                a.access$3900(this.owner, result);
            } else {
                com.huawei.android.pushagent.c.a.e.b("PushLogSC2705", "query trs error:" + this.owner.a());
            }
        } catch (Exception e) {
            com.huawei.android.pushagent.c.a.e.c("PushLogSC2705", e.toString(), e);
        }
    }
}
