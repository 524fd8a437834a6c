/**
 * Unless threadDone is set, opens a StreamReader into owner.reader and steps it with paramA and
 * paramB. A true step increments threadStepCount and calls update; the loop stops at one step or a
 * false result.
 */
final class StepThread extends Thread {

    private GameCore owner;

    StepThread(GameCore gameCore) {
        owner = gameCore;
    }

    @Override
    public final void run() {
        if (!owner.threadDone) {
            owner.reader = StreamReader.open();
            while (true) {
                if (owner.threadStepCount >= 1) {
                    return;
                }
                owner.reader.setup(owner.paramA, owner.paramB);
                owner.threadDone = owner.reader.step();
                if (!owner.threadDone) {
                    return;
                }
                owner.threadStepCount++;
                owner.update();
            }
        }
    }
}
