// Backend replacement: rewards-engine routes of the local server (<rewards_engine>/api/rewards/*).
package server;

import static server.BackendServer.map;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each user's coin ledger: entries of earned (+) and spent (-) coins, the balance their sum. A new user is credited the
 * sign-up bonus on first sight. Ways to earn are the server's list, each marked done once its coins are in the ledger;
 * rewards are bought with coins, refused (success false) when the balance is short. The caller is ?username=.
 * GET summary → {success, data {balance, waysToEarn, rewards}}; getBalance → data balance {coins {total}, expiredCoins};
 * waysToEarn → data {rank, title, list}; getRewards → data [cards]; info → data {faq {title, content}};
 * rewardsHistory ?type=collected|redeemed|expired → data [{id, desc, coins, timestamp}], count;
 * getRewardDetails ?rewardId= → data {id, header {title, description}} (the details sheet, with the redeem button);
 * POST redeemReward {username, rewardId} → data {rewardId, total, message}; a VIP reward also gives the caller a week's VIP
 * subscription (store_transaction_id REWARD-..., which /inapp/getSubscribedProducts reports). It costs more than the
 * sign-up bonus: other coins come only from BackendServer.creditCoins, a test's own call, so no user is VIP unpaid.
 */
final class RewardsRoutes {

    static final int SIGN_UP_BONUS = 50;

    private final Map<String, List<Map<String, Object>>> ledgers = new LinkedHashMap<>();
    private final List<Map<String, Object>> ways = List.of(
            map("id", "sign_up", "title", "Join GoChat", "description", "Coins for signing up", "coins", SIGN_UP_BONUS),
            map("id", "invite", "title", "Invite a friend", "description", "Coins when a friend joins", "coins", 100),
            map("id", "channel", "title", "Follow a channel", "description", "Coins for your first channel", "coins", 20));
    private final List<Map<String, Object>> rewards = List.of(
            map("id", "vip_week", "type", "vip", "title", "A week of VIP", "description", "VIP for 7 days", "coins", 500),
            map("id", "sticker_robots", "type", "sticker", "title", "Robot Friends stickers", "description", "A paid sticker pack", "coins", 150),
            map("id", "theme_gold", "type", "theme", "title", "Gold chat theme", "description", "A golden chat background", "coins", 30));

    private RewardsRoutes() {
    }

    static RewardsRoutes register(BackendServer server) {
        RewardsRoutes routes = new RewardsRoutes();
        Map<String, BackendServer.Handler> handlers = new LinkedHashMap<>();
        handlers.put("summary", request -> routes.withUser(server, request, ledger -> map("balance", routes.balance(ledger),
                "waysToEarn", routes.waysToEarn(ledger), "rewards", map("rank", 2, "list", routes.rewardCards()))));
        handlers.put("getBalance", request -> routes.withUser(server, request, routes::balance));
        handlers.put("waysToEarn", request -> routes.withUser(server, request, routes::waysToEarn));
        handlers.put("getRewards", request -> routes.withUser(server, request, ledger -> routes.rewardCards()));
        handlers.put("getRewardDetails", request -> routes.withUser(server, request, ledger -> routes.rewards.stream()
                .filter(reward -> reward.get("id").equals(request.param("rewardId"))).findFirst()
                .map(reward -> map("id", reward.get("id"), "header", map("title", reward.get("title"), "description", reward.get("description"))))
                .orElse(null)));
        handlers.put("info", request -> routes.withUser(server, request, ledger -> map("faq", map("title", "FAQ", "content", List.of(
                map("question", "How do I earn coins?", "answer", "Complete the ways to earn."),
                map("question", "What can I get?", "answer", "Redeem coins for VIP days and sticker packs."))))));
        handlers.put("rewardsHistory", request -> routes.history(server, request));
        handlers.put("redeemReward", request -> routes.withUser(server, request, ledger -> {
            Map<String, Object> reward = routes.rewards.stream().filter(item -> item.get("id").equals(request.param("rewardId")))
                    .findFirst().orElse(null);
            if (reward == null) return null;
            int cost = (Integer) reward.get("coins");
            if (total(ledger) < cost) return map("refused", "not enough coins", "total", total(ledger));
            ledger.add(map("id", reward.get("id"), "title", reward.get("title"), "coins", -cost, "date", LocalDate.now().toString(),
                    "timestamp", System.currentTimeMillis() / 1000));
            if ("vip".equals(reward.get("type"))) {
                synchronized (server.store) {
                    request.caller().subscriptions.add(map("type", "VIP", "expiry_date", System.currentTimeMillis() + 7 * 86_400_000L,
                            "store_transaction_id", "REWARD-" + server.store.nextId("R")));
                }
            }
            return map("rewardId", reward.get("id"), "total", total(ledger), "message", reward.get("description"));
        }));
        handlers.forEach((name, handler) -> {
            BackendServer.Handler locked = request -> {
                synchronized (routes) {
                    return handler.handle(request);
                }
            };
            server.route("GET", "/api/rewards/" + name, locked);
            server.route("POST", "/api/rewards/" + name, locked);
        });
        return routes;
    }

    /** A test's own call (BackendServer.creditCoins): the user earns coins, an entry of the ledger. */
    synchronized void credit(String username, int coins) {
        ledger(username).add(map("id", "credit", "title", "Coins credited", "coins", coins, "date", LocalDate.now().toString(),
                "timestamp", System.currentTimeMillis() / 1000));
    }

    private List<Map<String, Object>> ledger(String username) {
        return ledgers.computeIfAbsent(username, key -> new ArrayList<>(List.of(
                map("id", "sign_up", "title", "Join GoChat", "coins", SIGN_UP_BONUS, "date", LocalDate.now().toString(),
                        "timestamp", System.currentTimeMillis() / 1000))));
    }

    private Object withUser(BackendServer server, BackendServer.Request request, java.util.function.Function<List<Map<String, Object>>, Object> action) {
        Store.User user = request.caller();
        if (user == null) return map("success", false, "message", "unknown user");
        Object data = action.apply(ledger(user.username));
        if (data == null) return map("success", false, "message", "unknown reward");
        if (data instanceof Map && ((Map<?, ?>) data).containsKey("refused")) {
            return map("success", false, "message", ((Map<?, ?>) data).get("refused"), "data", data);
        }
        return map("success", true, "data", data);
    }

    /** The rewards as the redeem screen lists them: ranked cards with their price. */
    private List<Map<String, Object>> rewardCards() {
        List<Map<String, Object>> cards = new ArrayList<>();
        for (Map<String, Object> reward : rewards) {
            Map<String, Object> card = new LinkedHashMap<>(reward);
            card.put("price", String.valueOf(reward.get("coins")));
            card.put("name", reward.get("title"));
            card.put("rank", cards.size() + 1);
            cards.add(card);
        }
        return cards;
    }

    /** One tab of the ledger, newest first: collected (+), redeemed (-) or expired (none kept). */
    private Object history(BackendServer server, BackendServer.Request request) {
        Object reply = withUser(server, request, ledger -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = ledger.size() - 1; i >= 0; i--) {
                Map<String, Object> entry = ledger.get(i);
                int coins = (Integer) entry.get("coins");
                boolean wanted = "redeemed".equals(request.param("type")) ? coins < 0 : !"expired".equals(request.param("type")) && coins > 0;
                if (wanted) list.add(map("id", i + 1, "desc", entry.get("title"), "coins", String.valueOf(Math.abs(coins)), "timestamp", entry.get("timestamp")));
            }
            return list;
        });
        if (reply instanceof Map && ((Map<?, ?>) reply).get("data") instanceof List) {
            ((Map<String, Object>) reply).put("count", ((List<?>) ((Map<?, ?>) reply).get("data")).size());
        }
        return reply;
    }

    private static int total(List<Map<String, Object>> ledger) {
        return ledger.stream().mapToInt(entry -> (Integer) entry.get("coins")).sum();
    }

    private Map<String, Object> balance(List<Map<String, Object>> ledger) {
        return map("coins", map("total", String.valueOf(total(ledger))), "expiredCoins", new ArrayList<>());
    }

    private Map<String, Object> waysToEarn(List<Map<String, Object>> ledger) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> way : ways) {
            Map<String, Object> item = new LinkedHashMap<>(way);
            item.put("coins", String.valueOf(way.get("coins")));
            item.put("done", ledger.stream().anyMatch(entry -> entry.get("id").equals(way.get("id"))));
            list.add(item);
        }
        return map("rank", 1, "id", "ways_to_earn", "title", "Ways to earn", "list", list);
    }
}
