package filters;

import javax.inject.Inject;

import play.api.mvc.EssentialFilter;
import play.filters.gzip.GzipFilter;
import play.http.DefaultHttpFilters;

/**
 * This class configures filters that run on every request.
 */
public class OBFilters extends DefaultHttpFilters {

    @Inject
    public OBFilters(final GzipFilter gzip, final LoggingTimeRequestFilter logging) {
        // Array order sets filter order: gzip wraps logging, so logged time excludes compression.
        super(new EssentialFilter[]{gzip, logging});
    }
}
