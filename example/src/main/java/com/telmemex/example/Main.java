/*
 * Starts an in-memory H2 database holding two rows, then serves one servlet per kind of work under
 * /example on an embedded Jetty server, prints a ready line and blocks until the server stops. The
 * handlers share the data source DB, the two-thread POOL, the port and the write helper. Sql and
 * InExecutor read the table through nameOf, and Outbound calls Hello over HTTP on the same port.
 * Because of that, main sets port before the server starts, and it creates and fills the table
 * before any request can arrive.
 */
package com.telmemex.example;

import com.telmemex.apmapp.DSSegment;
import com.telmemex.apmapp.DSTransaction;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.servlet.AsyncContext;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;
import org.apache.commons.dbcp.BasicDataSource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Example web application for the agent: one endpoint per job, under the context path /example.
 */
public class Main {
    /**
     * Shared by Sql, nameOf and the pooled job. main configures it before the server starts, so
     * every handler finds the driver, the URL and the filled table.
     */
    static final BasicDataSource DB = new BasicDataSource();
    /**
     * Two worker threads. InExecutor runs its lookup here, so the query happens off the request
     * thread that is waiting for it.
     */
    static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    /**
     * Set once, from the first argument, before the server starts. Outbound reads it to build a
     * URL back into this same server.
     */
    static int port;

    public static void main(String[] args) throws Exception {
        // With no argument the port is 8080. A non-numeric argument throws NumberFormatException
        // and ends startup before anything listens.
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        DB.setDriverClassName("org.h2.Driver");
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this setup connection closes.
        // Without it the table and its rows would be gone by the first request.
        DB.setUrl("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
        try (Connection c = DB.getConnection()) {
            c.createStatement().execute("create table item(id int primary key, name varchar(20))");
            PreparedStatement ps = c.prepareStatement("insert into item values (?, ?)");
            // Inserts two rows, 1=item1 and 2=item2. Sql lists both, and InExecutor looks up id 2.
            for (int i = 1; i <= 2; i++) {
                ps.setInt(1, i);
                ps.setString(2, "item" + i);
                ps.executeUpdate();
            }
        }
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.setContextPath("/example");
        ctx.addServlet(Hello.class, "/hello");
        ctx.addServlet(Sql.class, "/sql");
        ctx.addServlet(Slow.class, "/slow");
        ctx.addServlet(Fail.class, "/fail");
        // Async calls startAsync, which the container allows only on servlets that are marked
        // async-supported.
        ctx.addServlet(Async.class, "/async").setAsyncSupported(true);
        ctx.addServlet(InExecutor.class, "/executor");
        ctx.addServlet(Outbound.class, "/outbound");
        // Mapped explicitly here, to the same path its @WebServlet annotation names.
        ctx.addServlet(Annotated.class, "/annotated");
        ctx.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(Items.class, BadIdMapper.class))), "/api/*");
        ctx.addServlet(Restx.class, "/restx");
        ctx.addServlet(Custom.class, "/custom");
        Server server = new Server(port);
        server.setHandler(ctx);
        server.start();
        // The integration test waits for the "Example on port" prefix of this line before it calls
        // any endpoint.
        System.out.println("Example on port " + port + ": /example/ hello sql slow fail async executor outbound"
                + " annotated api/items/{id} (bad: 400) restx custom");
        // Keeps the main thread blocked until the server stops.
        server.join();
    }

    /**
     * println ends the body with a line separator, which is why Outbound trims what it reads back.
     */
    static void write(ServletResponse resp, String text) throws IOException {
        resp.setContentType("text/plain");
        resp.getWriter().println(text);
    }

    /**
     * Opens its own pooled connection on each call and returns the name for id, or null when no
     * row matches. For example, nameOf(1) gives "item1" and nameOf(3) gives null.
     */
    static String nameOf(int id) throws SQLException {
        try (Connection c = DB.getConnection();
             PreparedStatement ps = c.prepareStatement("select name from item where id = ?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    public static class Hello extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            write(resp, "hello");
        }
    }

    public static class Sql extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            // The body is built as "1=item1 2=item2 | 1 is item1". Each request therefore runs two
            // select queries on item: the listing and then nameOf(1).
            StringBuilder all = new StringBuilder();
            try (Connection c = DB.getConnection(); Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("select id, name from item")) {
                while (rs.next()) {
                    all.append(rs.getInt(1)).append('=').append(rs.getString(2)).append(' ');
                }
                write(resp, all + "| 1 is " + nameOf(1));
            } catch (SQLException e) {
                throw new ServletException(e);
            }
        }
    }

    public static class Slow extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                // Sleeps for 1.5 s, which makes this the slowest request. The test expects a trace
                // of at least 1_500_000_000 ns for it.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still writes the response.
                Thread.currentThread().interrupt();
            }
            write(resp, "slow");
        }
    }

    public static class Fail extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
            // Every request fails here, with an IllegalStateException as the cause.
            throw new ServletException(new IllegalStateException("example failure"));
        }
    }

    public static class Async extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
            // After startAsync the response stays open when doGet returns. The thread below writes
            // it and then finishes it.
            AsyncContext ac = req.startAsync();
            new Thread(() -> {
                try {
                    // The 100 ms delay makes the request's recorded duration at least 100_000_000
                    // ns.
                    Thread.sleep(100);
                    write(ac.getResponse(), "async");
                } catch (InterruptedException | IOException e) {
                    throw new RuntimeException(e);
                } finally {
                    // complete runs in finally, so the response is finished even when the sleep or
                    // the write fails.
                    ac.complete();
                }
            }).start();
        }
    }

    public static class InExecutor extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            try {
                // get blocks the request thread until the pooled job returns "item2". Any failure,
                // including an ExecutionException from the job, is wrapped in a ServletException.
                write(resp, "executor: " + POOL.submit(() -> nameOf(2)).get());
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }
    }

    public static class Outbound extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Calls /example/hello on this same server, so each run of the test counts hello
            // twice.
            HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/example/hello").openConnection();
            try (InputStream in = con.getInputStream()) {
                // trim drops the newline that write appended, which gives "outbound got: hello".
                write(resp, "outbound got: " + new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
            }
        }
    }

    @WebServlet("/annotated")
    public static class Annotated extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            write(resp, "annotated");
        }
    }

    @Path("/items")
    public static class Items {
        @GET
        @Path("/{id}")
        @Produces("text/plain")
        public String get(@PathParam("id") String id) {
            // Only the id "bad" fails. Any other id is echoed back, for example /api/items/7 gives
            // "item 7".
            if ("bad".equals(id)) {
                throw new BadIdException(id);
            }
            return "item " + id;
        }
    }

    public static class BadIdException extends RuntimeException {
        BadIdException(String id) {
            super("bad id: " + id);
        }
    }

    @Provider
    public static class BadIdMapper implements ExceptionMapper<BadIdException> {
        public Response toResponse(BadIdException e) {
            // Produces status 400 with the exception message as plain text, for example "bad id:
            // bad".
            return Response.status(400).entity(e.getMessage()).type("text/plain").build();
        }
    }

    /** A RestX-style resource; RestX's own server is not run, the /restx servlet calls it. */
    public static class RestxResource {
        /**
         * The annotation only marks the method. The Restx servlet below calls hello directly.
         */
        @restx.annotations.GET("/restx/hello")
        public String hello() {
            return "restx hello";
        }
    }

    public static class Restx extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            write(resp, new RestxResource().hello());
        }
    }

    public static class CustomWork {
        /**
         * The test expects calls to this method to appear as a transaction named /CustomTxn.
         */
        @DSTransaction("CustomTxn")
        public String run() {
            return "custom " + work();
        }

        /**
         * The test expects this method to appear as the Custom/work segment under /CustomTxn.
         */
        @DSSegment("work")
        public long work() {
            long sum = 0;
            // Adds 0 through 999_999, which gives 499_999_500_000. That fits in a long, so the
            // response is "custom 499999500000".
            for (int i = 0; i < 1_000_000; i++) {
                sum += i;
            }
            return sum;
        }
    }

    public static class Custom extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            write(resp, new CustomWork().run());
        }
    }
}
