// Stand-in for the Embrace SDK's Severity, which is not served here.
package io.embrace.android.embracesdk

enum class Severity { INFO, WARNING, ERROR }
