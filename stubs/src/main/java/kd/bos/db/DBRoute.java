package kd.bos.db;

/**
 * Stand-in for the platform's database route. Every route leads to the one database of DB.
 */
public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
