/*
 * Transparent counter widget; the constructor sets the base class's layout and class-name fields.
 */
package co.prilevia.secco.pabianicenews;

import co.prilevia.secco.news.CounterWidgetAbstract;

public class CounterWidgetTransparent extends CounterWidgetAbstract {

    public CounterWidgetTransparent() {
        layoutID = R.layout.counter_widget_transparent;
        CLASS_NAME = "CounterWidgetTransparent";
    }

}
