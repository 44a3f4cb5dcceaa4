public final class Card {
    public int value;
    public int posX;
    public int posY;
    public int count = 0;
    public int[] extras = null;

    public Card(int incValue, int incPosX, int incPosY) {
        value = incValue;
        posX = incPosX;
        posY = incPosY;
        count = 0;
    }

    /**
     * incRef is stored in count, which CardHand treats as nonzero when extras belong to the
     * pattern.
     */
    public Card(int incValue, int incPosX, int incPosY, int incRef) {
        value = incValue;
        posX = incPosX;
        posY = incPosY;
        count = incRef;
    }
}
