/*
 * The designer's helper pop-ups (Assis*.jsp): hand the choice to setValue(value, text) of the window that opened
 * the pop-up (window.opener, or the caller of the console's dialog top.DIALOG_WIN), then close the pop-up.
 */
function returnValue(value, text) {
	var caller = window.opener || (top.DIALOG_WIN && top.DIALOG_WIN._caller);
	if (caller && caller.setValue)
		caller.setValue(value, text);
	if (window.opener)
		window.close();
	else if (top.DIALOG_WIN)
		top.DIALOG_WIN.close();
}
