/*
 * Keeps two queues of comma-separated text messages for a game: incoming ones added from outside
 * and applied one at a time by processMessage, and outgoing ones added through addMessage and
 * drained by getMessage. Timestamps kept by the queues back the idle, unsent and since-update
 * timings. processMessage splits a message into source player, type and type-specific fields and
 * hands the values to Game methods.
 */
package app.game;

import java.util.logging.Logger;

public class MessageProcessor {

    private static final Logger LOGGER = Logger.getLogger(MessageProcessor.class.getName());

    private MessageQueue receivedMessages = new MessageQueue();
    private MessageQueue outgoing = new MessageQueue();

    public void addIncoming(String message) {
        receivedMessages.enqueue(message);
    }

    public void clearQueues() {
        receivedMessages.clear();
        outgoing.clear();
    }

    /**
     * Time since a message was last added to the outgoing queue.
     */
    public long getIdleTime() {
        return System.currentTimeMillis() - outgoing.getLastAdded();
    }

    /**
     * Zero while nothing is waiting; otherwise measured from the outgoing queue's last-emptied
     * timestamp.
     */
    public long getUnsentTime() {
        if (outgoing.checkEmpty()) {
            return 0L;
        }
        return System.currentTimeMillis() - outgoing.getLastEmptied();
    }

    public long getTimeSinceUpdate() {
        return System.currentTimeMillis() - outgoing.getLastTaken();
    }

    public long getTimeSinceReceived() {
        return System.currentTimeMillis() - receivedMessages.getLastAdded();
    }

    /**
     * Handles at most one message per call; an empty queue does nothing, and after GAME_OVER
     * messages are still taken but dropped.
     */
    public void processMessage(Game game, GameView view) {
        String message = receivedMessages.take();
        if (message == null) {
            return;
        }
        if (game.getState() == Game.GameState.GAME_OVER) {
            return;
        }
        LOGGER.info("processMessage: " + message);
        // Field 0 is the sender id and field 1 the type name; the parses are not guarded, so a
        // non-numeric id or a message with fewer than two fields throws here.
        String[] parms = message.split(",");
        int sourcePlr = Integer.parseInt(parms[0]);
        String messageType = parms[1];
        if (messageType.equals(MessageType.START.name())) {
            // Needs at least six fields: round, mode name, elapsed time and pool; a seventh and
            // eighth, when present, are the powerups and bonus, else both are null.
            if (parms.length >= 6) {
                int round = Integer.parseInt(parms[2]);
                GameMode type = GameMode.valueOf(parms[3]);
                long elapsed = Long.parseLong(parms[4]);
                String pool = parms[5];
                String powerups = (parms.length > 6) ? parms[6] : null;
                String bonus = (parms.length > 7) ? parms[7] : null;
                game.loadRound(round, type, elapsed, pool, powerups, bonus);
                return;
            }
        } else if (messageType.equals(MessageType.PLAYERDATA.name())) {
            int plrId = Integer.parseInt(parms[2]);
            Player player = Player.findById(game.getPlayers(), plrId);
            // A player may only report about itself: the id in field 2 must equal the sender and
            // name a known player, otherwise control falls through to the invalid-message warning.
            if (plrId == sourcePlr && player != null && parms.length >= 4) {
                int seat = Integer.parseInt(parms[3]);
                game.getPlayer(plrId).setSeat(seat);
                view.clear();
                return;
            }
        } else if (messageType.equals(MessageType.SUBMIT.name())) {
            int plrId = Integer.parseInt(parms[2]);
            Player player = Player.findById(game.getPlayers(), plrId);
            if (plrId == sourcePlr && player != null && parms.length >= 5) {
                game.addSubmission(player, parms[3], Long.parseLong(parms[4]));
                return;
            }
        } else if (messageType.equals(MessageType.TIME.name())) {
            int plrId = Integer.parseInt(parms[2]);
            Player player = Player.findById(game.getPlayers(), plrId);
            if (plrId == sourcePlr && player != null && parms.length >= 4) {
                long elapsedTime = Long.parseLong(parms[3]);
                // Sets the sender's clock to the reported elapsed time and then starts it from
                // there.
                game.getClock(plrId).setAccumulated(elapsedTime);
                game.getClock(plrId).start();
                return;
            }
        } else if (messageType.equals(MessageType.TIMEUP.name())) {
            int plrId = Integer.parseInt(parms[2]);
            Player player = Player.findById(game.getPlayers(), plrId);
            if (plrId == sourcePlr && player != null) {
                game.onPlayerTimeUp(player);
                return;
            }
        } else if (messageType.equals(MessageType.ADVANCE.name())) {
            int plrId = Integer.parseInt(parms[2]);
            Player player = Player.findById(game.getPlayers(), plrId);
            if (plrId == sourcePlr && player != null) {
                game.markAdvanced(player);
                return;
            }
        } else if (messageType.equals(MessageType.H.name())) {
            // Accepted and ignored, so it never reaches the invalid-message warning.
            return;
        } else if (messageType.equals(MessageType.QUIT.name())) {
            int plrId = Integer.parseInt(parms[2]);
            Player player = Player.findById(game.getPlayers(), plrId);
            if (plrId == sourcePlr && player != null) {
                game.eliminate(player);
                return;
            }
        } else {
            // GAMEOVER is not handled above, so it also ends up here.
            LOGGER.warning("Received unknown message type " + messageType);
            return;
        }
        // Reached only when a known type failed its field-count or sender check.
        LOGGER.warning("Received invalid " + messageType + " message");
    }

    public String getMessage() {
        return outgoing.take();
    }

    /**
     * Keeps queued messages and only resets timestamps; clearQueues does the opposite.
     */
    public void reset() {
        receivedMessages.resetTimestamps();
        outgoing.resetTimestamps();
    }

    protected void addMessage(String message) {
        outgoing.enqueue(message);
    }

    public enum MessageType {
        PLAYERDATA,
        START,
        SUBMIT,
        TIME,
        TIMEUP,
        ADVANCE,
        H,
        QUIT,
        GAMEOVER
    }

}
