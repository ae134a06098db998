/*
 * Play filter that times each request, from entering the filter until the downstream result is
 * ready, and writes one info line with method, path, status and elapsed milliseconds.
 */
package filters;

import akka.stream.Materializer;

import java.util.concurrent.CompletionStage;
import java.util.function.Function;

import javax.inject.Inject;

import play.Logger;
import play.mvc.Filter;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Logs the method, path, status and time of every request.
 */
public class LoggingTimeRequestFilter extends Filter {

    private static final Logger.ALogger logger = Logger.of(LoggingTimeRequestFilter.class);

    @Inject
    public LoggingTimeRequestFilter(Materializer mat) {
        super(mat);
    }

    @Override
    public CompletionStage<Result> apply(Function<Http.RequestHeader, CompletionStage<Result>> next, Http.RequestHeader rh) {
        // Taken before next runs, so the time covers the rest of the filter chain and the action.
        long start = System.currentTimeMillis();
        // The line is logged only when the downstream stage completes normally; a failed stage
        // skips thenApply, so nothing is logged.
        return next.apply(rh).thenApply(result -> {
            logger.info("{} {} -> {} in {}ms", rh.method(), rh.path(), result.status(), System.currentTimeMillis() - start);
            return result;
        });
    }
}
