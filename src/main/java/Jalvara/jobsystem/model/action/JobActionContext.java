/*
 * Immutable record of one job action (player, job, action type, reward path and rewards). Its
 * compact constructor normalises input so readers never get null strings, a null type or negative
 * amounts.
 */
package Jalvara.jobsystem.model.action;

import java.util.UUID;

public record JobActionContext(UUID playerId,
                               String jobId,
                               JobActionType actionType,
                               String rewardPath,
                               int amount,
                               double money,
                               int xp,
                               int level) {

    public JobActionContext {
        actionType = actionType == null ? JobActionType.ANY : actionType;
        rewardPath = rewardPath == null ? "" : rewardPath;
        jobId = jobId == null ? "" : jobId;
        amount = Math.max(0, amount);
        // NaN, infinities and non-positive money all become 0.0, so -5.0 or Double.NaN are stored
        // as 0.0.
        money = Double.isFinite(money) && money > 0.0D ? money : 0.0D;
        xp = Math.max(0, xp);
        level = Math.max(0, level);
    }
}
