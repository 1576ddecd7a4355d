/*
 * Shows one of three fixed sets of rule texts as list rows, picking the set from the mode given to
 * the constructor. The constructor fills all three lists up front, and getCount and getView switch
 * on the same mode, so the row count and the row texts always come from the same list. Row views
 * are reused through a holder kept in each view's tag, and every row is disabled, so the list is
 * read-only.
 */
package app.ticket;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.booking.model.BusRuleMode;

import com.jj.twbus.R;

import java.util.ArrayList;
import java.util.List;

public class RuleAdapter extends BaseAdapter {

    private Context context;
    /**
     * Set only in the constructor, so the list shown by one adapter never changes.
     */
    private BusRuleMode mode;
    private LayoutInflater inflater;
    /**
     * Raw lists that hold only strings; getView casts each element back to String.
     */
    private List kBusRules;
    private List uBusRules;
    private List twBusRules;

    /**
     * Caches the row's TextView so findViewById runs once per inflated row instead of on every
     * bind.
     */
    class ViewHolder {
        TextView label;
    }

    public RuleAdapter(Context context, BusRuleMode mode) {
        this.context = context;
        this.mode = mode;
        this.inflater = LayoutInflater.from(context);
        uBusRules = new ArrayList();
        kBusRules = new ArrayList();
        twBusRules = new ArrayList();
        // All three lists are filled whatever the mode, although only one is ever shown.
        loadKBusRules(kBusRules);
        loadUBusRules(uBusRules);
        loadTWBusRules(twBusRules);
    }

    private void loadKBusRules(List list) {
        // The empty first entry makes row 0 blank, so the first rule appears at position 1; this
        // list ends up with 12 entries, one blank and 11 rules, and getCount returns 12 in this
        // mode.
        list.add("");
        list.add("本系統開放時間:\n  每日00:01至24:00止,例行維護除外。");
        list.add("本系統提供預訂當日起14天內車票;\n  例如:1月1日可預訂1月1日至1月15日之車票，如遇特殊假日或連續假期,開放預訂日期及時段將另行公告。");
        list.add("訂票張數:\n  每筆訂購最多四人次,每一身分證號最多能網路訂票三次｡");
        list.add("開放票種:\n  全票(優惠票、促銷票)、半票(敬老、孩童、愛心)。全票含促銷票、優惠票,以公告時段區分票價。");
        list.add("可購買半票資格:\no 年滿65歲以上,持有國民身分證之年長者。\no 持有身心障礙手冊者及其陪同者(以一位為限)。\no 身高115公分至150公分之孩童或6歲以上未滿12歲之孩童,持有身份證明者。");
        list.add("免購票孩童:\n  未滿六歲之孩童,得免購票且由成人陪同搭乘;每位成年旅客攜同搭乘之免票孩童以2人為限,且不得佔位。");
        list.add("搭車地點:\n  以票面上之「起站」為限,「中途站恕不保留座位」。");
        list.add("請於預訂班車時間之兩日前須完成取票｡\n  例如:預約六月三十日之班次者,須於六月廿八日前完成取票,逾時系統將自動取消並釋出座位,到站付款取票者,不提供班次前兩日之預訂。");
        list.add("取票方式:\n  可至車站櫃檯或超商取票｡如至超商取票,請輸入身份證字號及電話號碼｡");
        list.add("  票價定義以公告乘車班次時刻為準,非依預約訂票時刻(票價異動以站上現場公告為準)");
        list.add("  票證為無記名有價票券,請妥為保管,如發生遺失、破損或無法辦識等情形,恕不重新補發,不便之處,敬請見諒。");
    }

    /**
     * Also starts with a blank entry; 14 entries in all, so 13 text rows.
     */
    private void loadTWBusRules(List list) {
        list.add("");

        list.add("  凡任一使用本應用程式之使用者需遵循本產品之使用規範。");

        list.add("  本應用程式,為本公司原創之應用程式,非官方提供之應用程式,本公司保留一切法律行為。");

        list.add("  本應用程式,無收取額外手續費用,也無提供代訂,代售,販售之任何商業行為,使用者不得利用本應用程式"
                + "進行違法之商業行為,如有違法之行為,使用者需自行承擔法律責任,本公司將依法提告,得取消使用者使用權限。");

        list.add("  本應用程式,禁止任何使用者,黃牛票販售及訂購之行為,如有此行為,使用者需\u2f83行承擔法律責任,本公司得以免責。");

        list.add("  使用者因不當使用本應用程式,損及本公司之營運,及聲譽時,本公司得以向使用者求償,使用者不得有異議。");

        list.add("  本應用程式,禁止使用者透過本產品,非法架接、攻擊、竊取國道客運公司之官方網站之資訊,如有違反之行為,造成客運公司商業之損失,使用者需自行承擔法律責任,本公司得以免責。");

        list.add("  本應用程式僅提供手機客運訂票之相關服務,且遵循國道客運公司之訂票規範,一切資訊皆依照官方網站所提供之資訊,本產品致力於提供合理、準確、完整之資訊,如有訂 票資訊與官方網站不符之時,一切均以官方網站為主,使用者不得有異議,此外,本公 司並不保證任何票券訂單之保留,與訂單之成功,使用者不得有異議。");

        list.add("  本應用程式使用,需在有網際網路連線功能之時,方能順利訂票。");

        list.add("  任何由於駭客攻擊,電腦病毒侵入,天然災害或因政府管制而造成暫時性關閉等影響使 用者正常使用本應用程式而造成之損失,本公司均得免責。");

        list.add("  本應用程式,如因系統維護或升級暫停服務時,於暫停期間所造成不便與損失,本應用程式不負任何責任。");

        list.add("  本應用程式使用者,因違反本聲明之規定而觸犯中華民國之法律者,一切後果自負,本應用程式不承擔任何責任。");

        list.add("  本應用程式如無意中侵犯智慧財產權,請來信或來電告知,本公司將立即改進。");

        list.add("  本應用程式不會收集使用者的個\u2f08資料,使\u2f64者的資料僅將用於訂票流程或取消票券流程中使用");

    }

    /**
     * Also starts with a blank entry; 6 entries in all, so 5 text rows.
     */
    private void loadUBusRules(List list) {

        list.add("");

        list.add("訂票約定:\n  訂票前,請務必詳閱訂票須知及相關約定。\n如訂票人非乘客本人,訂票人將居於代理人地位,亦即有義務充分告知乘客本人各行程訂票須知與限制約定,在開始訂票後其法律效力及於乘客本人,統聯不接受事後乘客本人以不知或未瞭解等事由做為抗辯理由。");

        list.add("開放網路訂票時間:\n  網路訂票時間24小時全天開放。\n  本系統可預訂1小時後起算16天內車票。\n例如:1月1日早上8點,可預訂1月1日早上9點後至1月16日23:59前之車次。\n※如遇連續假期,開放預售日期將另行公告。");

        list.add("開放票種及可購買半票資格:\n(一) 網路開放訂票種為全票、半票。\n(二) 可購買半票資格為:\n1. 年滿 65 歲以上且持有身份證明之年長者(不論國籍)。\n2. 持有身心障礙手冊者,及其陪同者得購買半票(以一位為限)。\n3. 兒童規定說明:\n(1).年齡滿 6 歲以上,未滿 12 歲之兒童。\n(2).身高滿 115 公分且未滿 6 歲者經出示證件可視為免票;若滿 6 歲則應購買半票。\n(3).身高滿 150 公分且未滿 12 歲者經出示證件可購買半票;若滿 12 歲則應購買全票｡\n(4).免費孩童由已購票者之旅客攜帶,最多以二人為限,但不得佔用其他座位,逾限仍應購買半票。");

        list.add("訂票張數:\n  每次訂購最多4張,未取票前或未取消訂票前每一身分僅能網路訂票一次｡");

        list.add("取票注意事項:\n(一) 乘客訂票完畢後需等候20分鐘待系統\n處理資料,方可至統聯全省各電腦連線場站售票窗口取票或四大超商(統一超商、全家便利商店、萊爾富、OK超商)操作設備取票。\n\n(二) 取票時間規定如下:\n1. 訂購當天班次,必須於發車前 1 小時完成付費動作｡\n2. 訂購明後天班次,必須於訂票當日23:59前完成付費。\n3. 訂購第三天之後班次,必須於訂票後48小時內完成付費｡\n※ 特別提醒您:\n  取票限制是依照您操作訂票動作的時間起算,若超過取票時間,系統將自動取消訂位紀錄。\n\n(三) 付費方式:\n1. 至統聯全省各電腦連線場站售票窗口付費取票。\n2. 至全省四大超商付費取票(若於超商取票,每張票須多收10元手續費)。\n※ 目前暫時只有統一超商提供該超商購取票後的退票功能,其他超商或統聯臨櫃尚不可於統一超商退票。");

    }


    @Override
    public int getCount() {
        // A null mode makes this enum switch throw NullPointerException, and a mode with no case
        // here returns 0, so no rows are shown.
        switch (mode) {
            case RuleModeKBus:
                return kBusRules.size();
            case RuleModeUBus:
                return uBusRules.size();
            case RuleModeTWBus:
                return twBusRules.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            // The row is inflated without a parent; the list attaches it itself when getView
            // returns it.
            view = inflater.inflate(R.layout.activity_rule_row, null);
            holder = new ViewHolder();
            holder.label = view.findViewById(R.id.ruleRowTextView);
            view.setTag(holder);
        } else {
            // A recycled view already carries the holder stored by setTag when it was first
            // inflated.
            holder = (ViewHolder) view.getTag();
        }

        List list;
        switch (mode) {
            case RuleModeKBus:
                list = kBusRules;
                break;
            case RuleModeUBus:
                list = uBusRules;
                break;
            case RuleModeTWBus:
                list = twBusRules;
                break;
            // A mode with no list returns the row without setting its text; getCount gives 0 for
            // such modes, so no row is requested.
            default:
                return view;
        }

        // The position indexes the list directly, and the list's range 0 to getCount minus 1
        // matches because both methods pick the list from the same mode.
        String rule = (String) list.get(position);
        holder.label.setText(rule);

        return view;

    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position makes every row non-clickable and non-selectable.
        return false;
    }
}
