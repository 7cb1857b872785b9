/*
 * Routes incoming payment notifications to per-provider parsers, and also serves several other
 * roles through two shared fields, delegate and verifiedKeys, whose types depend on which
 * constructor ran. The no-argument constructor builds a package-to-parser map and its key set,
 * which verifyProvider checks before handing a notification to the matching parser. The other
 * constructors store a Flutter method channel, a view and input method manager, or a Room work
 * database. The methods cast the fields to the type their constructor stored, so each method must
 * only be called on an instance built by the matching constructor.
 */
package app.payment.parse;

import app.detection.Direction;
import app.detection.Disposition;
import app.detection.ParseResult;
import app.detection.RawNotification;
import app.parser.BankSmsParser;
import app.parser.ParserSupport;
import app.parser.ParserVersion;
import app.parser.PaytmParser;
import app.parser.PhonePeParser;
import app.parser.UpiCreditSmsParser;
import app.parser.UpiNotificationParser;
import app.parser.UpiPayoutSmsParser;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkDatabase_Impl;

import channel.MethodChannelHandler;
import core.MethodCallRequest;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.IncomingResult;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCodec;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class PaymentSourceHandler implements BinaryMessenger.BinaryMessageHandler {
    public static K0.a_2 cachedDispatcher;
    /**
     * Holds the parser map, a method channel, an input method manager, a method-call handler, the
     * source object or the work database, depending on the constructor; each method casts it to
     * the type it expects.
     */
    public final Object delegate;
    /**
     * Holds the parser map's key set, the view, a channel or an insertion adapter, depending on
     * the constructor; the messenger constructor leaves it null.
     */
    public Object verifiedKeys;

    public PaymentSourceHandler(View view, InputMethodManager inputMethodManager, A0.c_2 channel) {
        // The extra call on the view runs only from API level 33 upward; on older levels the view
        // is stored as is.
        if(Build.VERSION.SDK_INT >= 33) {
            L0.a_2.m(view);
        }
        this.verifiedKeys = view;
        this.delegate = inputMethodManager;
        // Puts this instance into the channel's e field, so the channel keeps a reference back to
        // it.
        channel.e = this;
    }

    public PaymentSourceHandler(BinaryMessenger messenger, int k) {
        // A k of 2 binds the flutter/textinput channel and any other value binds
        // flutter/localization; both use the JSON codec.
        switch(k) {
            case 2: {
                // The handler receives this before the channel exists; the channel is then stored
                // in delegate and the handler is registered on it.
                A0.c_2 handler = new A0.c_2(20, this);
                MethodChannel channel = new MethodChannel(messenger, "flutter/textinput", JSONMethodCodec.INSTANCE);
                this.delegate = channel;
                channel.setMethodCallHandler(handler);
            } break;
            default: {
                A0.c_2 handler = new A0.c_2(4, this);
                MethodChannel channel = new MethodChannel(messenger, "flutter/localization", JSONMethodCodec.INSTANCE);
                this.delegate = channel;
                channel.setMethodCallHandler(handler);
            } break;
        }
    }

    /**
     * Pairs a channel with its call handler so that onMessage can decode with the channel's codec
     * and dispatch to the handler.
     */
    public PaymentSourceHandler(MethodChannel channel, MethodChannelHandler handler) {
        this.verifiedKeys = channel;
        this.delegate = handler;
    }

    // Maps every supported provider package name to the parser that handles it.
    public PaymentSourceHandler() {
        // The array holds five app parsers, each given a provider key, its package names and lists
        // of received, sent and refund phrases, followed by BankSmsParser, whose packages come
        // from its own getSupportedPackages.
        ParserVersion[] arr = new ParserVersion[]{new PhonePeParser("phonepe", SetsKt.setOf(new String[]{"com.phonepe.app", "com.phonepe.app.business"}), CollectionsKt.listOf(new String[]{"payment received", "received", "you've received", "you have received", "money received", "paid to you", "sent to you", "to you"}), CollectionsKt.listOf(new String[]{"paid successfully", "you paid", "payment sent", "debited", "sent to"}), CollectionsKt.listOf(new String[]{"refund", "refunded", "refund processed"})), new PaytmParser("paytm", SetsKt.setOf(new String[]{"net.one97.paytm", "com.paytm.business"}), CollectionsKt.listOf(new String[]{"payment received", "received rs", "received \u20b9", "received", "money received", "credited", "paid by", "deposited in your", "deposited to your"}), CollectionsKt.listOf(new String[]{"paid rs", "paid \u20b9", "you paid", "payment successful", "debited", "sent rs"}), CollectionsKt.listOf(new String[]{"refund", "refunded", "refund of"})), new UpiNotificationParser("google_pay", SetsKt.setOf("com.google.android.apps.nbu.paisa.user"), CollectionsKt.listOf(new String[]{"payment received", "received", "paid you", "money received", "credited"}), CollectionsKt.listOf(new String[]{"you paid", "payment successful", "debited", "sent to"}), CollectionsKt.listOf(new String[]{"refund", "refunded"})), new UpiCreditSmsParser("bharatpe", SetsKt.setOf("com.bharatpe.app"), CollectionsKt.listOf(new String[]{"payment received", "received", "you've got", "money received", "paid to your"}), CollectionsKt.listOf(new String[]{"payment sent", "you paid", "debited", "transferred"}), CollectionsKt.listOf(new String[]{"refund", "refunded", "refund initiated"})), new UpiPayoutSmsParser("bhim", SetsKt.setOf("in.org.npci.upiapp"), CollectionsKt.listOf(new String[]{"payment received", "received", "credited", "money received"}), CollectionsKt.listOf(new String[]{"paid", "you paid", "debited", "transferred"}), CollectionsKt.listOf(new String[]{"refund", "refunded"})), new BankSmsParser()};
        java.util.ArrayList pairs = new java.util.ArrayList();
        for(ParserVersion parser : (Iterable<ParserVersion>) CollectionsKt.listOf(arr)) {
            java.lang.Iterable packageNames = parser.getSupportedPackages();
            java.util.ArrayList mapped = new java.util.ArrayList(CollectionsKt.collectionSizeOrDefault(packageNames, 10));
            // Each package becomes one (package, parser) pair, so the phonepe parser with two
            // packages yields two map entries pointing at the same parser.
            for(Object item : packageNames) {
                String s = (String)item;
                mapped.add(new Pair(s, parser));
            }
            CollectionsKt.addAll(pairs, mapped);
        }
        // toMap keeps the later pair for a repeated key, so a package listed by two parsers maps
        // to the one later in the array.
        this.delegate = MapsKt.toMap(pairs);
        // This key set is the registry that verifyProvider checks first.
        this.verifiedKeys = ((Map)this.delegate).keySet();
    }

    public PaymentSourceHandler(K0.b_2 source, A0.c_2 channel) {
        this.delegate = source;
        this.verifiedKeys = channel;
        channel.e = new A0.c_2(23, this);
    }

    /**
     * The database goes into delegate for getTagsForWorkSpec to query, and an insertion adapter on
     * the same database goes into verifiedKeys.
     */
    public PaymentSourceHandler(WorkDatabase_Impl db) {
        this.delegate = db;
        this.verifiedKeys = new EntityInsertionAdapter(db, 6);
        new SharedSQLiteStatement(db, 20);
    }

    /**
     * Both getters cast the shared fields and hold the map and key set only after the no-argument
     * constructor.
     */
    public Map<String, ParserVersion> getParsers() {
        return (Map<String, ParserVersion>) this.delegate;
    }

    public Set<String> getPackageNames() {
        return (Set<String>) this.verifiedKeys;
    }

    /**
     * Reads no instance state; it returns a fresh map with the five keys text, selectionBase,
     * selectionExtent, composingBase and composingExtent.
     */
    public static HashMap createTextEditingState(String text, int selBase, int selExtent, int compBase, int compExtent) {
        HashMap state = new HashMap();
        state.put("text", text);
        state.put("selectionBase", Integer.valueOf(selBase));
        state.put("selectionExtent", Integer.valueOf(selExtent));
        state.put("composingBase", Integer.valueOf(compBase));
        state.put("composingExtent", Integer.valueOf(compExtent));
        return state;
    }

    public java.util.ArrayList getTagsForWorkSpec(String id) {
        WorkDatabase db = (WorkDatabase_Impl)this.delegate;
        RoomSQLiteQuery stmt = RoomSQLiteQuery.acquire("SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?", 1);
        // A null id is bound as SQL NULL, which no row matches under the = comparison, so the
        // result is an empty list.
        if(id == null) stmt.bindNull(1); else stmt.bindText(id, 1);
        db.assertNotSuspendingTransaction();
        android.database.Cursor cursor = db.query(stmt);
        try {
            java.util.ArrayList result = new java.util.ArrayList(cursor.getCount());
            while(cursor.moveToNext()) {
                // A NULL tag column is kept as a null entry rather than skipped.
                result.add(cursor.isNull(0) ? null : cursor.getString(0));
            }
            return result;
        } finally {
            // The finally block closes the cursor and releases the statement even if reading a row
            // throws.
            cursor.close();
            stmt.release();
        }
    }

    /**
     * Checks the fixed registry before the merchant's enabled set, so an unregistered package is
     * reported as REJECTED_UNSUPPORTED_PROVIDER even if the merchant enabled it, while a
     * registered but disabled package gives REJECTED_UNRELATED.
     */
    public ParseResult verifyProvider(RawNotification notification, java.util.LinkedHashSet enabledPackages) {
        String pkg = notification.packageName;
        if(!((Set)this.verifiedKeys).contains(pkg)) {
            return ParserSupport.createResultWithDefaults("registry", Disposition.REJECTED_UNSUPPORTED_PROVIDER, Direction.UNKNOWN, 0.99, "Package not in verified registry", null, null, null, null, 1984);
        }
        if(!enabledPackages.contains(pkg)) {
            return ParserSupport.createResultWithDefaults("registry", Disposition.REJECTED_UNRELATED, Direction.UNKNOWN, 0.95, "Provider package not enabled by merchant", null, null, null, null, 1984);
        }
        // Both checks passed, so pkg is a key of the map and get returns its parser; checkNotNull
        // throws if it does not.
        ParserVersion parser = (ParserVersion)((Map)this.delegate).get(pkg);
        Intrinsics.checkNotNull(parser);
        return parser.parse(notification);
    }

    /**
     * Decodes the call with the channel's codec and passes it to the handler along with an
     * IncomingResult that wraps the reply; a RuntimeException from the handler is logged under the
     * tag MethodChannel# plus the channel name and answered with an error envelope holding its
     * message and stack trace, so the caller still gets a reply.
     */
    @Override
    public void onMessage(java.nio.ByteBuffer buf, BinaryMessenger.BinaryReply reply) throws java.io.IOException {
        MethodChannel channel = (MethodChannel)this.verifiedKeys;
        MethodCodec codec = channel.codec;
        MethodCallRequest call = codec.decodeMethodCall(buf);
        try {
            ((MethodChannelHandler)this.delegate).onMethodCall(call, new IncomingResult(1, this, reply));
        } catch(RuntimeException e) {
            Log.e("MethodChannel#" + channel.name, "Failed to handle method call", e);
            reply.reply(codec.encodeErrorEnvelopeWithStacktrace(e.getMessage(), Log.getStackTraceString(e)));
        }
    }

}
