/*
 * Holds the title and value text of one statistics row.
 */
package com.wellaren.data;

/**
 * A row of the statistics card.
 */
public final class StatisticsItem {
    public String title;
    public String value;
}
