/*
 * Holds a memo's text plus the bold and locked flags that MemoListAdapter styles rows by.
 */
package app.clipboard;

public class MemoItem {
	
    public MemoItem(String text, boolean bold, boolean locked) {
		this.text = text;
		this.bold = bold;
		this.locked = locked;
    }

	public String text=null;
	public boolean bold=false;
	public boolean locked=false;
}
