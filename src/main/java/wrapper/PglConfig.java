/*
 * Lets callers build a pblu configuration through named, chainable setters. ConfigBuilder maps
 * each setter onto one of the inherited one-letter methods of pblu.pgla, and build hands the
 * builder to PglConfig, which stores the pblu returned by the builder's b(). SdkFacade passes that
 * stored object, not the PglConfig itself, to n0_2.
 */
package wrapper;

import ms.bz.bd.c.Pgl.pblu;

public final class PglConfig extends pblu
{
    public final pblu config;

    public final pblu getConfig()
    {
        return config;
    }

    /**
     * The parameter type resolves to the nested builder type inherited from pblu, which
     * ConfigBuilder extends.
     */
    public PglConfig(pgla configBuilder)
    {
        this.config = configBuilder.b();
    }

    public static class ConfigBuilder extends pblu.pgla
    {
        public ConfigBuilder(String str, String str2, String str3, int tagCacheExpire)
        {
            super(str, str2, str3, tagCacheExpire);
        }

        /**
         * Each setter returns this so calls can be chained before build.
         */
        public ConfigBuilder addHeader(String str, String str2)
        {
            c(str, str2);
            return this;
        }

        public PglConfig build()
        {
            return new PglConfig(this);
        }

        public ConfigBuilder setTimeout(int connectTimeout)
        {
            e(connectTimeout);
            return this;
        }

        public ConfigBuilder setUrl(String str)
        {
            f(str);
            return this;
        }

        public ConfigBuilder setTag(String str)
        {
            g(str);
            return this;
        }
    }
}
