/*
 * Serializable support-chat entry holding an integer type and its message text.
 */
package com.galteto.rayanbook.TOs;

import java.io.Serializable;

public class SupportListItem implements Serializable {
    public Integer type;
    public String text;
}
