/*
 * Holds a fixed table of Indian-language settings for spoken payment announcements and resolves a
 * requested language to one entry. Lookup tries the language code, then the name field, and
 * otherwise falls back to the first entry.
 */
package app.announce;

import kotlin.collections.CollectionsKt;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Never instantiated here; it only exposes the shared table and a static lookup.
 */
public abstract class AnnouncementLocales {

    /**
     * Order matters: the English entry is first because find returns the first entry when nothing
     * matches. Each entry pairs a code with an "-IN" tag, an amount template using {rupees} and
     * {paise_clause}, a template combining {amount_phrase} with {payer}, a sample test line, a
     * not-bank-verified disclaimer, and a clause carrying {paise}. That clause starts with a space
     * because {paise_clause} sits directly after the rupee word.
     */
    public static final List<SoundboxLanguage> locales = CollectionsKt.listOf(
        new SoundboxLanguage("en", "English", "English", "en-IN", "Payment of {rupees} rupees{paise_clause} detected", "{amount_phrase} from {payer}", "Ruvo test. Payment of one hundred rupees detected. Not bank verified.", "Announcement means a payment notification was detected, not a bank-verified credit.", " and {paise} paise"),
        new SoundboxLanguage("hi", "Hindi", "हिन्दी", "hi-IN", "{rupees} रुपये{paise_clause} का भुगतान मिला", "{amount_phrase}, {payer} से", "रुवो परीक्षण। एक सौ रुपये का भुगतान मिला। बैंक सत्यापित नहीं।", "घोषणा का अर्थ है सूचना मिली — बैंक द्वारा सत्यापित क्रेडिट नहीं।", " और {paise} पैसे"),
        new SoundboxLanguage("kn", "Kannada", "ಕನ್ನಡ", "kn-IN", "{rupees} ರೂಪಾಯಿ{paise_clause} ಪಾವತಿ ಪತ್ತೆಯಾಗಿದೆ", "{amount_phrase}, {payer} ಇಂದ", "ರುವೋ ಪರೀಕ್ಷೆ. ನೂರು ರೂಪಾಯಿ ಪಾವತಿ ಪತ್ತೆಯಾಗಿದೆ. ಬ್ಯಾಂಕ್ ಪರಿಶೀಲನೆ ಅಲ್ಲ.", "ಘೋಷಣೆ ಎಂದರೆ ಅಧಿಸೂಚನೆ ಪತ್ತೆ — ಬ್ಯಾಂಕ್ ದೃಢೀಕರಣವಲ್ಲ.", " ಮತ್ತು {paise} ಪೈಸೆ"),
        new SoundboxLanguage("ta", "Tamil", "தமிழ்", "ta-IN", "{rupees} ரூபாய்{paise_clause} பணம் கண்டறியப்பட்டது", "{amount_phrase}, {payer} இடமிருந்து", "ருவோ சோதனை. நூறு ரூபாய் பணம் கண்டறியப்பட்டது. வங்கி உறுதிப்படுத்தல் அல்ல.", "அறிவிப்பு என்பது அறிவிப்பு கண்டறிதல் — வங்கி சரிபார்ப்பு அல்ல.", " மற்றும் {paise} பைசா"),
        new SoundboxLanguage("te", "Telugu", "తెలుగు", "te-IN", "{rupees} రూపాయలు{paise_clause} చెల్లింపు కనుగొనబడింది", "{amount_phrase}, {payer} నుండి", "రువో పరీక్ష. వంద రూపాయల చెల్లింపు కనుగొనబడింది. బ్యాంకు ధృవీకరణ కాదు.", "ప్రకటన అంటే నోటిఫికేషన్ గుర్తింపు — బ్యాంకు నిర్ధారణ కాదు.", " మరియు {paise} పైసలు"),
        new SoundboxLanguage("mr", "Marathi", "मराठी", "mr-IN", "{rupees} रुपये{paise_clause} पेमेंट आढळले", "{amount_phrase}, {payer} कडून", "रुवो चाचणी. शंभर रुपये पेमेंट आढळले. बँक पडताळणी नाही.", "घोषणा म्हणजे सूचना आढळली — बँक पडताळणी नाही.", " आणि {paise} पैसे"),
        new SoundboxLanguage("bn", "Bengali", "বাংলা", "bn-IN", "{rupees} টাকা{paise_clause} পেমেন্ট সনাক্ত হয়েছে", "{amount_phrase}, {payer} থেকে", "রুভো পরীক্ষা। একশো টাকা পেমেন্ট সনাক্ত হয়েছে। ব্যাংক যাচাই নয়।", "ঘোষণা মানে নোটিফিকেশন সনাক্ত — ব্যাংক যাচাই নয়।", " এবং {paise} পয়সা"),
        new SoundboxLanguage("gu", "Gujarati", "ગુજરાતી", "gu-IN", "{rupees} રૂપિયા{paise_clause} ચુકવણી મળી", "{amount_phrase}, {payer} તરફથી", "રુવો પરીક્ષણ. સો રૂપિયાની ચુકવણી મળી. બેંક ચકાસણી નથી.", "જાહેરાત એટલે સૂચના મળી — બેંક ચકાસણી નહીં.", " અને {paise} પૈસા"),
        new SoundboxLanguage("ml", "Malayalam", "മലയാളം", "ml-IN", "{rupees} രൂപ{paise_clause} പേയ്മെന്റ് കണ്ടെത്തി", "{amount_phrase}, {payer}യിൽ നിന്ന്", "രുവോ പരീക്ഷ. നൂറ് രൂപ പേയ്മെന്റ് കണ്ടെത്തി. ബാങ്ക് സ്ഥിരീകരണമല്ല.", "അറിയിപ്പ് അർത്ഥമാക്കുന്നത് നോട്ടിഫിക്കേഷൻ കണ്ടെത്തൽ — ബാങ്ക് സ്ഥിരീകരണമല്ല.", " ഒപ്പം {paise} പൈസ"),
        new SoundboxLanguage("pa", "Punjabi", "ਪੰਜਾਬੀ", "pa-IN", "{rupees} ਰੁਪਏ{paise_clause} ਭੁਗਤਾਨ ਮਿਲਿਆ", "{amount_phrase}, {payer} ਤੋਂ", "ਰੁਵੋ ਟੈਸਟ। ਸੌ ਰੁਪਏ ਦਾ ਭੁਗਤਾਨ ਮਿਲਿਆ। ਬੈਂਕ ਤਸਦੀਕ ਨਹੀਂ।", "ਘੋਸ਼ਣਾ ਦਾ ਮਤਲਬ ਨੋਟੀਫਿਕੇਸ਼ਨ ਮਿਲੀ — ਬੈਂਕ ਤਸਦੀਕ ਨਹੀਂ।", " ਅਤੇ {paise} ਪੈਸੇ")
    );

    // Matches by id first, then by English name; falls back to the first entry.
    public static SoundboxLanguage find(String id) {
        // Matching ignores case, so "HI" returns the Hindi entry. A null id matches nothing here,
        // because equalsIgnoreCase(null) is false, and so it reaches the fallback.
        for (SoundboxLanguage l : locales) {
            if (l.id.equalsIgnoreCase(id)) {
                return l;
            }
        }
        // Only runs when no code matched, so a code always wins over a name equal to it.
        for (SoundboxLanguage l : locales) {
            if (l.displayName.equalsIgnoreCase(id)) {
                return l;
            }
        }
        // With the ten entries above this cannot fire. It only applies if the table is emptied.
        if (locales.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        // An unknown id such as "fr" matches neither loop and gets the English entry.
        return locales.get(0);
    }

}
