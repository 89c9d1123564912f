package app.reports;

import com.albetix.albetixConsole.ui.order.Order;

import java.util.Locale;

import app.settings.AppPreferences;

/**
 * Builds report texts from the stored orders.
 */
public class ReceiptBuilder {

    /**
     * One row per order fetched by the last /App/Orders (id, type, total, tip), then a row with
     * the order count and the sums. Spaces are written as &nbsp; and rows end with <br>, so the
     * 32-character columns line up in a monospace view, and receiptprinter.ReceiptEncoder turns
     * both back into spaces and newlines for the printer.
     */
    public String buildOrdersReport() {
        StringBuilder report = new StringBuilder("<b>" + row("Order", "Type", "Total", "Tip") + "</b>");
        double total = 0;
        double tips = 0;
        for (Object o : AppPreferences.getOrders()) {
            Order order = (Order) o;
            report.append(row(String.valueOf(order.orderId), order.orderType, money(order.total), money(order.tip)));
            total += order.total;
            tips += order.tip;
        }
        report.append(row("", "", "--------", "------"));
        report.append("<b>").append(row("Total", AppPreferences.getOrders().size() + " orders", money(total), money(tips))).append("</b>");
        return report.toString();
    }

    private static String row(String id, String type, String total, String tip) {
        return String.format(Locale.US, "%-7s%-11s%8s%6s", id, type, total, tip).replace(" ", "&nbsp;") + "<br>";
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }
}
