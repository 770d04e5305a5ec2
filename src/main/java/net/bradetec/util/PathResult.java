/*
 * Immutable pair of a path and a validity flag, both set once in the constructor.
 */
package net.bradetec.util;

public class PathResult
{
    private boolean valid;
    private String path;

    public PathResult(boolean valid, String path)
    {
        this.valid = valid;
        this.path = path;
    }
    
    public boolean isValid()
    {
        return valid;
    }

    public String getPath()
    {
        return path;
    }
}
