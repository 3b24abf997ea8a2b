/*
 * Stand-in for LitePal's model base class (see org.litepal.LitePal): save() stores the model in its
 * class's table and sets the model's id.
 */
package org.litepal.crud;

import org.litepal.LitePal;

public class LitePalSupport {

    public boolean save() {
        return LitePal.save(this) > 0;
    }
}
