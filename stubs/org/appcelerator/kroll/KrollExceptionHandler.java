// Stand-in for the Titanium host: receives the JS errors that the runtime reports.
package org.appcelerator.kroll;

public interface KrollExceptionHandler
{
	void handleException(ExceptionMessage error);

	class ExceptionMessage
	{
		public final String title;
		public final String message;
		public final String sourceName;
		public final String lineSource;
		public final int line;
		public final int lineOffset;

		public ExceptionMessage(String title, String message, String sourceName, int line, String lineSource, int lineOffset)
		{
			this.title = title;
			this.message = message;
			this.sourceName = sourceName;
			this.line = line;
			this.lineSource = lineSource;
			this.lineOffset = lineOffset;
		}
	}
}
