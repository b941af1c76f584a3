/*
 * Counter widget variant that supplies the base class its layout and class name.
 */
package co.prilevia.secco.pabianicenews;

import co.prilevia.secco.news.CounterWidgetAbstract;

public class CounterWidget extends CounterWidgetAbstract {

    public CounterWidget() {
        layoutID = R.layout.counter_widget;
        CLASS_NAME = "CounterWidget";
    }

}
