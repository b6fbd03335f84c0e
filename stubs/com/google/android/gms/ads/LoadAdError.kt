// Stand-in for the ads SDK's LoadAdError: the error that a failed ad load reports.
package com.google.android.gms.ads

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)
