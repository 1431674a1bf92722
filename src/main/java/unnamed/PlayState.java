package unnamed;

final class PlayState {
    public int sequence;
    public int frame;
    public int[] lastIndexes;
    public int timer;
    
    /**
     * The argument is not used; every state starts at sequence 0, frame 0, and lastIndexes -1,
     * meaning none.
     */
    PlayState(final int s) {
        this.lastIndexes = new int[2];
        this.sequence = 0;
        this.frame = 0;
        this.lastIndexes[0] = this.lastIndexes[1] = -1;
        this.timer = 0;
    }
}
