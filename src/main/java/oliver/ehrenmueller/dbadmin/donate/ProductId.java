/*
 * Pairs each donation product, named like the ids that Product compares against, with an icon
 * drawable and the button that shows it. donate_eur_2 and donate_eur_3 share the same icon.
 */
package oliver.ehrenmueller.dbadmin.donate;

import oliver.ehrenmueller.dbadmin.R;

/**
 * All product ids with the related button/icon to display.
 */
public enum ProductId {

    donate_eur_50_cent(R.drawable.ic_action_emo_basic, R.id.button_donate_1),

    donate_eur_70_cent(R.drawable.ic_action_emo_laugh, R.id.button_donate_2),

    donate_eur_1(R.drawable.ic_action_emo_wink, R.id.button_donate_3),

    donate_eur_1_50_cent(R.drawable.ic_action_emo_cool, R.id.button_donate_4),

    donate_eur_2(R.drawable.ic_action_emo_kiss, R.id.button_donate_5),

    donate_eur_3(R.drawable.ic_action_emo_kiss, R.id.button_donate_6);

    /**
     * Icon to visualize which product is displayed.
     */
    private int drawableId;

    /**
     * Button to display the icon on.
     */
    private int buttonId;

    /**
     * Scans the constants in declaration order and returns the first one with this button id, or
     * null. As an instance method, it must be called on some constant.
     */
    public ProductId findByButtonId(int buttonId) {
        for (ProductId productId : ProductId.values()) {
            if (productId.buttonId == buttonId) {
                return productId;
            }
        }
        return null;
    }

    private ProductId(int drawableId, int buttonId) {
        this.drawableId = drawableId;
        this.buttonId = buttonId;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public int getButtonId() {
        return buttonId;
    }
}
