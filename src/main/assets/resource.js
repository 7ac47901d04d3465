javascript:metaResourceAction(metax.URL);
