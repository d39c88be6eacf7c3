/*
 * Runs all database work on one daemon thread fed by a blocking queue, so SQL never runs on the
 * caller's thread. Each schedule method wraps a player and an action type into an AsyncDataAction
 * and enqueues it. PollLoop takes actions one at a time in FIFO order and dispatches them by type.
 * Each execute method calls PluginStorage and passes its result back through Util.syncCall to the
 * watcher or the command. shutdown interrupts the thread and waits on shutdownLock, which the
 * thread holds for as long as it runs.
 */
package me.telberix.getcase;

import java.sql.SQLException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.entity.Player;

public final class PluginAsyncDataWorker {

    private final Thread pollThread;
    /**
     * Held by the poll thread from start to finish; shutdown acquires it to learn that the thread
     * has left its loop.
     */
    private final ReentrantLock shutdownLock = new ReentrantLock();

    private final PluginStorage storage;
    private final GetCasePlayTimeWatcher playTimeWatcher;
    private final GetCaseCommand getCaseCommand;

    /**
     * Unbounded and FIFO, so actions run in the order they were scheduled, e.g. a join fetch
     * before a later give.
     */
    private final LinkedBlockingQueue<AsyncDataAction> actionQueue = new LinkedBlockingQueue<>();

    public PluginAsyncDataWorker(
            PluginStorage storage,
            GetCasePlayTimeWatcher playTimeWatcher,
            GetCaseCommand getCaseCommand
    ) {
        this.storage = storage;
        this.playTimeWatcher = playTimeWatcher;
        this.getCaseCommand = getCaseCommand;

        pollThread = new Thread(new PollLoop());
        // A daemon thread does not keep the JVM alive if shutdown is never called.
        pollThread.setDaemon(true);
        pollThread.start();
    }

    public void scheduleFetchPlayerInfo(Player player) {
        PlayerDataActionInfo fetchPlayerInfo = new PlayerDataActionInfo(player);
        AsyncDataAction action = new AsyncDataAction(ActionType.FETCH_PLAYER_INFO, fetchPlayerInfo);
        actionQueue.add(action);
    }

    public void scheduleMakePlayerCanGetCase(
            Player player, GetCasePlayTimeWatcher.CasePlayerInfo casePlayerInfo
    ) {
        // Keeps the same CasePlayerInfo that the watcher's map holds, so executeAdd marks that
        // very entry ready.
        PlayerAddToTableInfo addToTableInfo = new PlayerAddToTableInfo(player, player.getName(), casePlayerInfo);
        AsyncDataAction action = new AsyncDataAction(ActionType.ADD_PLAYER_TO_TABLE, addToTableInfo);
        actionQueue.add(action);
    }

    public void scheduleGivePlayerCase(Player player) {
        PlayerDataActionInfo updateGivenInfo = new PlayerDataActionInfo(player);
        AsyncDataAction action = new AsyncDataAction(ActionType.UPDATE_GIVEN_COLUMN, updateGivenInfo);
        actionQueue.add(action);
    }

    private void executeFetch(PlayerDataActionInfo info) {
        PlayerCaseState caseState;
        try {
            // No row maps to WAITING, a row with given false to CAN_GET, and given true to GOT.
            caseState = storage.checkPlayerCaseState(info.playerName);
        } catch (SQLException e) {
            e.printStackTrace();
            // On a failed query the player is told and is not added to the watcher.
            notifyPlayerInternalServerError(info.player);
            return;
        }

        // players who already got their case are not watched
        if(caseState == PlayerCaseState.GOT) {
            return;
        }

        GetCasePlayTimeWatcher.CasePlayerInfo casePlayerInfo;
        if(caseState == PlayerCaseState.CAN_GET) {
            casePlayerInfo = GetCasePlayTimeWatcher.CasePlayerInfo.newCanGet();
        } else {
            casePlayerInfo = GetCasePlayTimeWatcher.CasePlayerInfo.newWaiting();
        }

        // addPlayerIfOnline skips players who quit while the query ran.
        Util.syncCall(() -> playTimeWatcher.addPlayerIfOnline(info.player, casePlayerInfo));
    }

    private void executeAdd(PlayerAddToTableInfo info) {
        try {
            // Stored with given false, which later fetches read as CAN_GET, so a player who
            // rejoins keeps their ready state.
            storage.addToGotCaseTable(info.playerName, false);
            // Runs only after the insert returned, so the player is told they are ready only once
            // storage holds the row; a failed insert leaves the entry waiting.
            Util.syncCall(() -> playTimeWatcher.completePlayerReadyToGetCase(info.player, info.casePlayerInfo));
        } catch (SQLException e) {
            e.printStackTrace();
            notifyPlayerInternalServerError(info.player);
        }
    }

    private void executeUpdate(PlayerDataActionInfo data) {
        try {
            // A player can pass the threshold before the timer's insert lands and so have no row
            // yet; then the row is created already given instead of updated.
            if(storage.isRowExists(data.playerName)) {
                storage.setPlayerCaseGivenTrue(data.playerName);
            } else {
                storage.addToGotCaseTable(data.playerName, true);
            }

            // completeAfterChanging runs only after storage holds given = true.
            Util.syncCall(() -> getCaseCommand.completeAfterChanging(data.player));

        } catch (SQLException e) {
            e.printStackTrace();
            notifyPlayerInternalServerError(data.player);
        }
    }

    private void notifyPlayerInternalServerError(Player player) {
        Util.syncCall(() -> player.sendMessage("§cInternal server error"));
    }

    public void shutdown() {
        pollThread.interrupt();
        // blocks until the poll thread has released the lock
        shutdownLock.lock();
    }

    enum ActionType {
        FETCH_PLAYER_INFO,
        ADD_PLAYER_TO_TABLE,
        UPDATE_GIVEN_COLUMN
    }

    private static class AsyncDataAction {

        public final ActionType type;
        /**
         * Cast by type in PollLoop.loop: FETCH_PLAYER_INFO and UPDATE_GIVEN_COLUMN carry a
         * PlayerDataActionInfo, ADD_PLAYER_TO_TABLE a PlayerAddToTableInfo; any other pairing
         * throws ClassCastException.
         */
        public final Object data;

        public AsyncDataAction(ActionType type, Object data) {
            this.type = type;
            this.data = data;
        }
    }

    private static class PlayerAddToTableInfo {

        public final Player player;
        public final String playerName;
        public final GetCasePlayTimeWatcher.CasePlayerInfo casePlayerInfo;

        public PlayerAddToTableInfo(
                Player player,
                String playerName,
                GetCasePlayTimeWatcher.CasePlayerInfo casePlayerInfo
        ) {
            this.player = player;
            this.playerName = playerName;
            this.casePlayerInfo = casePlayerInfo;
        }
    }

    private static class PlayerDataActionInfo {

        public final Player player;
        public final String playerName;

        public PlayerDataActionInfo(Player player) {
            this.player = player;
            // The name is read when the action is scheduled, and the worker thread uses this copy
            // for its SQL.
            playerName = player.getName();
        }
    }

    private class PollLoop implements Runnable {

        @Override
        public void run() {
            shutdownLock.lock();

            try {
                // Thread.interrupted clears the flag as it checks it; an interrupt that arrives
                // while take() blocks shows up instead as InterruptedException.
                while(!Thread.interrupted()) {
                    loop();
                }
            } catch(InterruptedException ignored) {
            } catch(Exception e) {
                // Any other exception is printed and also ends the loop, so actions queued after
                // it are not run.
                e.printStackTrace();
            } finally {
                // Released on every exit, so shutdown's lock() returns once the thread is done.
                shutdownLock.unlock();
            }
        }

        private void loop() throws InterruptedException {
            // Blocks until an action is queued; an interrupt here ends the loop through
            // InterruptedException.
            AsyncDataAction action = actionQueue.take();
            
            switch (action.type) {
                case FETCH_PLAYER_INFO: executeFetch((PlayerDataActionInfo) action.data); break;
                case ADD_PLAYER_TO_TABLE: executeAdd((PlayerAddToTableInfo) action.data); break;
                case UPDATE_GIVEN_COLUMN: executeUpdate((PlayerDataActionInfo) action.data); break;
            }
        }
    }
}
