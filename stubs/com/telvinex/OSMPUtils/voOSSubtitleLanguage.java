// Stand-in for com.telvinex.OSMPUtils.voOSSubtitleLanguage (OSMP player SDK, a vendor SDK that no registry
// serves): one subtitle language of a stream. The stand-in engines decode no streams, so they list none.
package com.telvinex.OSMPUtils;

public class voOSSubtitleLanguage {

    private final String mLangName;

    public voOSSubtitleLanguage(String langName) {
        mLangName = langName;
    }

    public String LangName() {
        return mLangName;
    }
}
