/* Stand-in for WebSphere's alarm manager callback (com.ibm.ejs.util.am.AlarmListener). */
package com.ibm.ejs.util.am;

public interface AlarmListener {
    void alarm(Object context);
}
