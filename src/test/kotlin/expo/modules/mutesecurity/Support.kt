package expo.modules.mutesecurity

import org.junit.Assert.assertThrows

// The message of the error that a call throws; fails the test when it throws none.
fun errorOf(call: () -> Any?): String? = assertThrows(Exception::class.java) { call() }.message
