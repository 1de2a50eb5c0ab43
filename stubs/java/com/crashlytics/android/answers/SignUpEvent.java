// Stand-in for com.crashlytics.android.answers.SignUpEvent (Answers is not served): an event with no attributes.
package com.crashlytics.android.answers;

public class SignUpEvent {
}
