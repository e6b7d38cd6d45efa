// Stand-in for the NELO2 log SDK (com.nhncorp.nelo2.android.NeloSendMode), the maker's own SDK.
package com.nhncorp.nelo2.android;

public enum NeloSendMode {
    ALL
}
