/*
 * Stand-in for NiceDialog's ViewConvertListener (com.othershe:NiceDialog, not served by the
 * registry): fills a NiceDialog's views once they are inflated.
 */
package com.othershe.nicedialog;

public abstract class ViewConvertListener {

    protected abstract void convertView(ViewHolder holder, BaseNiceDialog dialog);
}
