package unnamed;

final class PlayState {
    public int pressed;
    public int current;
    public int[] digits;
    public int digitCount;
    
    /**
     * The argument is not used; every state starts with no keys, and digits -1, meaning none.
     */
    PlayState(final int s) {
        this.digits = new int[2];
        this.pressed = 0;
        this.current = 0;
        this.digits[0] = this.digits[1] = -1;
        this.digitCount = 0;
    }
}
