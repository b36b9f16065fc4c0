/*
 * Holds one clip row's text, copy time in `time`, and bold and locked flags; the constructor
 * overwrites all four public field defaults.
 */
package app.clipboard;

/**
 * Plain holder for one clip row: MemoItem plus the time it was copied.
 */
public class ClipItem {

    public ClipItem(String text, long time, boolean bold, boolean locked) {
		this.text = text;
		this.time = time;
		this.bold = bold;
		this.locked = locked;
    }

	public String text=null;
	public long time=0;
	public boolean bold=false;
	public boolean locked=false;
}
