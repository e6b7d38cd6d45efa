// Stand-in for the NELO2 log SDK (com.nhncorp.nelo2.annotation.NeloConf), the maker's own SDK: the app's log collector settings.
package com.nhncorp.nelo2.annotation;

import com.nhncorp.nelo2.android.NeloSendMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NeloConf {
    String collectorUrl();

    boolean debug() default false;

    boolean enableSendLogCatEvents() default false;

    boolean enableSendLogCatMain() default false;

    boolean enableSendLogCatRadio() default false;

    String projectName();

    NeloSendMode sendMode() default NeloSendMode.ALL;

    int serverPort();
}
