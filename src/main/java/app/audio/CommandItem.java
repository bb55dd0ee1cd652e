/*
 * Holds one parsed command; every field is fixed at construction except params, which can be
 * reassigned later.
 */
package app.audio;

/**
 * One command of a program: the name as typed, the display name, colour and symbol from its
 * JSON definition, and its parameter values in definition order. params is null for a
 * definition without parameters.
 */
public final class CommandItem
{
    public final int id;
    public final String name;
    public final String displayName;
    public final String color;
    public final String symbol;
    /**
     * Unlike the other fields this is not final, and the constructor stores the given array
     * itself, so later changes to that array are seen here.
     */
    public double[] params;

    public CommandItem(int id, String name, String displayName, String color, String symbol, double[] params)
    {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.color = color;
        this.symbol = symbol;
        this.params = params;
    }
}
