/**
 * Unless readerDone is set, opens a StreamReader into owner.reader and steps it with paramA and
 * paramB. A true step increments stepCount, calls update and logs it; the loop stops at one step
 * or a false result.
 */
final class StepRunnable implements Runnable {

    private GameCore owner;

    StepRunnable(GameCore gameCore) {
        owner = gameCore;
    }

    @Override
    public final void run() {
        if (!owner.readerDone) {
            owner.reader = StreamReader.open();
            while (true) {
                if (owner.stepCount >= 1) {
                    return;
                }
                owner.reader.setup(owner.paramA, owner.paramB);
                owner.readerDone = owner.reader.step();
                if (!owner.readerDone) {
                    return;
                }
                owner.stepCount++;
                owner.update();
                System.out.println("jitiao1 =" + owner.stepCount);
            }
        }
    }
}
