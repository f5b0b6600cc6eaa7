// Stand-in for the platform's database route, written for this project: there is one in-memory
// database, so a route names nothing.
package kd.bos.db;

public class DBRoute {
    public static DBRoute of(String name) {
        return new DBRoute();
    }
}
