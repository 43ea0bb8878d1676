/*
 * Exercises OrderDB's totals on product 102 (Fries, 3.49), whose lines are taxed at 5 % and 7 %.
 * Order state lives in static OrderDB fields (products, payments, amounts), so each test starts
 * from newOrder() and reads totals by code through the base class's total().
 */
package ca.mirafen.app.pkkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** OrderDB's money rules on the synced store data (taxes 5 % and 7 %). */
public class OrderTotalsTest extends KioskTestBase {

    @Test
    public void taxesGoIntoTheirTotalCodes() {
        OrderDB order = newOrder();
        // Two Fries give a subtotal of 6.98. tax_1 is 6.98 × 0.05 = 0.349 and tax_2 is 6.98 × 0.07
        // = 0.4886. Their sum, 0.8376, is taxAmount, so the total rounds to 7.82.
        order.addProduct(MenuDB.getProductByID(102), 2);
        assertEquals(6.98, total("sub_total"), 0.001);
        assertEquals(0.349, total("tax_1"), 0.0001);
        assertEquals(0.4886, total("tax_2"), 0.0001);
        assertEquals(7.82, OrderDB.taxAmount + 6.98, 0.001);
        assertEquals(total("total"), total("total_2"), 0.0001);

        // Switching the taxes that getProductTaxes(1) returns to a flat $0.25 makes each tax a
        // per-unit amount. At quantity 4, tax_1 is 4 × 0.25 = 1.00, and the two taxes add 2.00 to
        // the 13.96 subtotal.
        for (TaxDB.Tax tax : LocalDB.getTaxDB().getProductTaxes(1)) {
            tax.ValueType = "$";
            tax.TaxValue = 0.25;
        }
        OrderDB.products.get(0).setQuantity(4);
        assertEquals(1.00, total("tax_1"), 0.0001);
        assertEquals(13.96 + 2.00, total("total_2"), 0.001);
    }

    @Test
    public void itemDiscountsArePercentOfTheLineOrDollarsCappedAtIt() {
        OrderDB order = newOrder();
        OrderDB.Product fries = order.addProduct(MenuDB.getProductByID(102), 2);
        // 10 % of the 6.98 line is 0.698, expected as 0.70, which leaves 6.28.
        fries.setDiscount("%", 10, "", "");
        assertEquals(0.70, fries.ItemDiscountAmount, 0.001);
        assertEquals(6.28, fries.Subtotal, 0.001);

        // A $20 discount on a 6.98 line is capped at 6.98, so both the line and the order total
        // drop to 0.
        fries.setDiscount("$", 20, "", "");
        assertEquals(0, fries.Subtotal, 0.001);
        assertEquals(6.98, fries.ItemDiscountAmount, 0.001);
        assertEquals(0, OrderDB.totalAmount, 0.001);
    }

    @Test
    public void orderDiscountsComeOffTheTotalCappedAtIt() {
        OrderDB order = newOrder();
        order.addProduct(MenuDB.getProductByID(102), 2);
        // 10 % of the 6.98 subtotal (0.70) comes off the taxed total of 7.8176.
        OrderDB.setOrderDiscount("%", 10, "", "", "", "");
        assertEquals(0.70, total("discount_b"), 0.001);
        assertEquals(7.8176 - 0.70, OrderDB.totalAmount, 0.001);

        // $100 off is capped at the full 7.8176, expected under discount_a, which leaves 0.
        OrderDB.setOrderDiscount("$", 100, "", "", "", "");
        assertEquals(7.8176, total("discount_a"), 0.001);
        assertEquals(0, OrderDB.totalAmount, 0.001);
    }

    @Test
    public void aRemovedPaymentNoLongerCountsAsPaid() {
        OrderDB order = newOrder();
        order.addProduct(MenuDB.getProductByID(102), 2);
        // The 5.00 payment is removed by the id it returned, so only the later 2.00 counts as
        // paid. That payment's Due is 7.82 − 2.00 = 5.82.
        String first = order.addPayment(null, "Confirmed", 5.00, 5.00, 0, 0, "", 0, "", 0, "");
        assertTrue(order.removePayment(first));
        order.addPayment(null, "Confirmed", 2.00, 2.00, 0, 0, "", 0, "", 0, "");
        assertEquals(2.00, OrderDB.paidAmount, 0.001);
        assertEquals(5.82, OrderDB.payments.get(0).Due, 0.001);
    }

    @Test
    public void comboChildrenAddMoneyButNoCount() {
        OrderDB order = newOrder();
        OrderDB.Product combo = order.addProduct(MenuDB.getProductByID(104), 1);
        ModifierDB.Item coffeeSlot = combo.modifiers.get(0).itemList.get(1);
        // Coffee chosen in the combo's second slot becomes a child line linked by referenceItemID.
        // It adds its 0.50 to the 12.99 combo but nothing to totalItems, and it follows the
        // parent's quantity.
        OrderDB.Product coffee = order.addComboProduct(combo, coffeeSlot);

        assertEquals(combo.uniqueID, coffee.referenceItemID);
        assertEquals(1, OrderDB.totalItems);
        assertEquals(12.99 + 0.5, total("sub_total"), 0.001);
        combo.setQuantity(2);
        assertEquals(2, coffee.Quantity);
        assertEquals(2, OrderDB.totalItems);
    }

    @Test
    public void quantityIsRaisedToMinQty() {
        OrderDB order = newOrder();
        MenuDB.Product fries = MenuDB.getProductByID(102);
        // MinQty is changed on the shared menu product, so it is set back to 1 afterwards.
        fries.MinQty = 2;
        assertEquals(2, order.addProduct(fries, 1).Quantity);
        fries.MinQty = 1;
    }
}
