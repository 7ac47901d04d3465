javascript:bookmarkAction(metax.URL);
