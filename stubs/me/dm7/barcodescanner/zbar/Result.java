/*
 * Stand-in for the ZBar scanner library's result, which is not available here: the text of a code.
 */
package me.dm7.barcodescanner.zbar;

public class Result {

    private final String contents;

    public Result(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
