/*
 * Shows a list of site names for the installer, lets them type a name or tap one, then posts the
 * chosen name as an EventSiteName on the RxBus and closes. The site data comes from one of two
 * places: the local MyUserLiteOrm store when the host activity is a Connecter, or paged
 * OperatorHttpClient calls, either unfiltered or filtered by a search key. Each response is
 * flattened into AgentModel rows in mAgentlist, and initRvList appends those rows to mAllAgents
 * and turns them into list items. Tapping an item stores its site's time zone in siteTime, which
 * goes out with the event only if the confirmed name is one of the listed sites.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.Event.EventSiteName;
import com.dordatia.operator.R;
import com.dordatia.operator.bean.AgentListBean;
import com.dordatia.operator.httpservice.OperatorHttpClient;
import com.dordatia.operator.model.AgentModel;
import com.dordatia.operator.multitype.OptionContentItem;
import com.dordatia.operator.multitype.OptionContentItemViewBinder;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.ui.activity.BaseActivity;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.dordatia.operator.ui.widget.recyclerview.DividerLine;
import com.dordatia.operator.util.MyUserLiteOrm;
import com.dordatia.operator.util.refresh.SwipyRefreshLayout;
import com.dordatia.operator.util.refresh.SwipyRefreshLayoutDirection;
import com.hwangjr.rxbus.RxBus;
import com.j1adong.library.utils.KeyboardUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

public class SiteNameFragment extends BaseSupportFragment {


    @BindView(R.id.et_content)
    EditText mEtContent;

    @BindView(com.zeninfor.operator.googleMapChint.R.id.recycler_view)
    RecyclerView mRecyclerView;

    @BindView(R.id.shadow_view)
    View mShadowView;

    @BindView(R.id.view_status)
    StatusViewKitkat mViewStatus;

    @BindView(com.zeninfor.operator.googleMapChint.R.id.toolbar)
    MyToolBar mToolbar;

    private MultiTypeAdapter multiTypeAdapter;
    private Items mItems;

    /**
     * Search text from the keyboard search action. When it is empty, refreshes and load-more fetch
     * the unfiltered list instead of search results.
     */
    private String key;
    Unbinder unbinder;
    /**
     * Time zone of the last tapped site. It stays null until a tap finds a matching agent, and it
     * is reset to null on confirm when the entered name is not a listed site.
     */
    String siteTime = null;
    /**
     * Filled by each success handler and emptied again at the start of both the success and error
     * handlers, so initRvList only ever sees the rows of the request that just finished.
     */
    private List<AgentModel> mAgentlist = new ArrayList<>();
    /**
     * Agents of every page loaded since the list last restarted at page 1.
     */
    private List<AgentModel> mAllAgents = new ArrayList<>();
    /**
     * Every name shown so far. Confirm checks it to decide whether siteTime still belongs to the
     * name in the box.
     */
    private List<String> mSiteNames = new ArrayList<>();
    private SwipyRefreshLayout swipyRefreshLayout;
    /**
     * Page of the current or next request. A top pull resets it to 1, a bottom pull raises it by
     * one, and a failed load-more lowers it back.
     */
    private int page=1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_site_name, container, false);
        // The unbinder is released in onDestroyView, after which the bound view fields are null.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    /**
     * Runs on every onViewCreated. The adapter and mItems are created once and kept, so a
     * recreated view still shows the rows already loaded.
     */
    private void initViews() {
        // This view is looked up directly instead of through the binding, so unbind does not clear
        // it.
        swipyRefreshLayout = getView().findViewById(com.zeninfor.operator.googleMapChint.R.id.swipyRefreshLayout);

        mToolbar.setLeftBackIcon();
        // Going back pops the fragment without posting any event.
        mToolbar.getTvLeftIcon().setOnClickListener(view -> pop());
        mToolbar.setRightText(getString(R.string.common_ok));
        mToolbar.setTvCenter("Site Name");
        mToolbar.getTvRightIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String site_name = getSiteName();
                if (TextUtils.isEmpty(site_name)) {
                    return;
                }
                // Pattern.matches needs the whole name to be 4 to 50 characters with no '/' and no
                // '"'. For example, "Home" passes, "abc" is too short, and "a/b/c" gets the
                // illegal-character message.
                if (Pattern.matches("[^/\\x22]{4,50}+", site_name)) {
                    // A typed name that matches no listed site must not carry the time zone of an
                    // earlier tap.
                    if (!mSiteNames.contains(site_name)) {
                        siteTime = null;
                    }
                    // siteTime may be null here, and receivers of the event get it as is.
                    RxBus.get().post(new EventSiteName(site_name, siteTime));
                    hideSoftInput();
                    pop();
                } else {
                    ((BaseActivity) _mActivity).showMsg(getString(R.string.illegal_character));
                }
            }
        });

        if (multiTypeAdapter == null) {
            multiTypeAdapter = new MultiTypeAdapter();
            // register view binder
            multiTypeAdapter.register(OptionContentItem.class, new OptionContentItemViewBinder(new OptionContentItemViewBinder.MyOptionContentItemOnClickListener() {
                @Override
                public void onClick(int position, Object object) {
                    // The first agent in mAllAgents with this site name supplies the time zone. If
                    // none matches, siteTime keeps its previous value.
                    String alias = ((OptionContentItem) object).getAlias();
                    setSiteName(alias);
                    for (AgentModel agentModel : mAllAgents) {
                        if (agentModel.getSiteName().equals(alias)) {
                            siteTime = agentModel.getTimeZone();
                            break;
                        }
                    }
                }
            }));
            mItems = new Items();
            // assign to the data set in adapter
            multiTypeAdapter.setItems(mItems);
        }
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(multiTypeAdapter);
        mRecyclerView.addItemDecoration(new DividerLine(1));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        initSiteList();
        // BOTH lets a top pull reload page 1 and a bottom pull fetch the next page.
        swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
        swipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if(direction == SwipyRefreshLayoutDirection.TOP){
                    page=1;
                }
                else{
                    page++;
                }
                // The current key decides which request a pull repeats, so paging after a search
                // stays within the search results.
                if(TextUtils.isEmpty(key)){
                    getSiteListAndAgentList(((BaseActivity) _mActivity).getInstallerToken(), page);
                }else{
                    getSearchSiteListAndAgentList(((BaseActivity) _mActivity).getInstallerToken(), page, key);
                }
            }
        });
        mEtContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false leaves other actions to
                // default handling. A search always restarts at page 1 and takes the box's text as
                // the new key.
                if (actionId==EditorInfo.IME_ACTION_SEARCH) {
                    KeyboardUtils.hideKeyboard(mEtContent);
                    page=1;
                    key=v.getText().toString();
                    getSearchSiteListAndAgentList(((BaseActivity) _mActivity).getInstallerToken(), page, key);
                    return true;
                }
                return false;
            }
        });
    }

    private String getSiteName() {
        return mEtContent.getText().toString();
    }

    private void setSiteName(String siteName) {
        mEtContent.setText(siteName);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    public static SiteNameFragment newInstance() {
        return new SiteNameFragment();
    }

    /**
     * Appends the latest batch to mAllAgents and adds one OptionContentItem per distinct non-empty
     * site name. distinct compares only within this batch. The Observable has no scheduler, so it
     * runs synchronously before notifyDataSetChanged.
     */
    private void initRvList() {
        mAllAgents.addAll(mAgentlist);
        if (!mAgentlist.isEmpty()) {
            Observable.fromIterable(mAgentlist)
                    .map(new Function<AgentModel, String>() {
                        @Override
                        public String apply(AgentModel agentModel) throws Exception {
                            // Agents whose version is 1 map to "" and are skipped below. They stay
                            // in mAllAgents, but their site gets no row.
                            return agentModel.getVersion()!=1?agentModel.getSiteName():"";
                        }
                    })
                    .distinct()
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String s) throws Exception {
                            if (!TextUtils.isEmpty(s)) {
                                mSiteNames.add(s);
                                OptionContentItem item = new OptionContentItem(s, "", false);
                                mItems.add(item);
                            }
                        }
                    });
        }
        // Notifies even when nothing was added, so a cleared first page or a failed request still
        // redraws the list.
        multiTypeAdapter.notifyDataSetChanged();
    }

    /**
     * A Connecter host reads the saved agent list with no paging or refresh request. Any other
     * host fetches the page in the page field using the installer token.
     */
    private void initSiteList() {
        if (_mActivity instanceof Connecter) {
            mAgentlist = MyUserLiteOrm.getInstance(getContext()).getAgentModelList();
            initRvList();
        } else {
            getSiteListAndAgentList(((BaseActivity) _mActivity).getInstallerToken(), page);
        }
    }

    /**
     * page is final and captured by both callbacks, so they act on the page this request asked for
     * even if the field has moved on since.
     */
    public void getSiteListAndAgentList(String token, final int page) {
        // Stops the pull indicator at once; the wait dialog covers the request instead.
        swipyRefreshLayout.setRefreshing(false);
        ((BaseActivity) _mActivity).showWaitInfo(true);
        OperatorHttpClient.getInstance(onContext()).getNewSiteListAndAgentList(token, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<AgentListBean>() {
                    @Override
                    public void accept(AgentListBean agentListBean) throws Exception {
                        // Only the first page clears existing rows. mAgentlist holds just this
                        // response's agents; the time-zone lookup on tap uses mAllAgents, which
                        // keeps every loaded page.
                        if (page==1) {
                            mSiteNames.clear();
                            mItems.clear();
                            mAllAgents.clear();
                        }
                        mAgentlist.clear();
                        ((BaseActivity) _mActivity).showWaitInfo(false);
                        List<AgentListBean.SitesEntity> sitesEntityList = agentListBean.getSites();
                        if (!sitesEntityList.isEmpty()) {
                            for (AgentListBean.SitesEntity sitesEntity : sitesEntityList) {
                                String siteName = sitesEntity.getName();
                                String siteId = sitesEntity.getId();
                                String timeZone = sitesEntity.getTimezone();
                                List<AgentListBean.SitesEntity.AgentListEntity> agentListEntityList = sitesEntity.getAgentList();
                                // A site without an agent list still gets one placeholder
                                // AgentModel with empty agent ids and gateway id, so its name can
                                // show. Its version is left unset.
                                if (agentListEntityList == null) {
                                    AgentModel agentModel = new AgentModel("", "", siteName, siteId, timeZone);
                                    agentModel.setGatewayId("");
                                    mAgentlist.add(agentModel);
                                } else {
                                    for (AgentListBean.SitesEntity.AgentListEntity agentListEntity : agentListEntityList) {
                                        String aid = agentListEntity.getAgentId();
                                        String gid = agentListEntity.getAlias();
                                        AgentModel agentModel = new AgentModel(aid, gid, siteName, siteId, timeZone);
                                        agentModel.setGatewayId(agentListEntity.getGatewayId());
                                        // Each agent copies its site's version, which initRvList
                                        // uses to hide version-1 sites.
                                        agentModel.setVersion(sitesEntity.getVersion());
                                        mAgentlist.add(agentModel);
                                    }
                                }
                            }
                        }
                        initRvList();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ((BaseActivity) _mActivity).showWaitInfo(false);
                        throwable.printStackTrace();
                        // Rolls the page back only for a failed load-more whose page is still
                        // current, so the next bottom pull asks for it again. For example, page 3
                        // fails, the field goes from 3 to 2, and the next pull requests 3.
                        if (page > 1 && SiteNameFragment.this.page == page) {
                            SiteNameFragment.this.page--;
                        }
                        // Clearing first means initRvList adds nothing and only redraws the rows
                        // already present.
                        mAgentlist.clear();
                        initRvList();
                    }
                });
    }

    /**
     * Same flow as getSiteListAndAgentList, but the server filters sites by key. It fills the same
     * lists, so page 1 of a search replaces the unfiltered rows and their agents in mAllAgents.
     */
    public void getSearchSiteListAndAgentList(String token, final int page, String key) {
        swipyRefreshLayout.setRefreshing(false);
        ((BaseActivity) _mActivity).showWaitInfo(true);
        OperatorHttpClient.getInstance(onContext()).getSearchSiteListAndAgentList(token, page, key)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<AgentListBean>() {
                    @Override
                    public void accept(AgentListBean agentListBean) throws Exception {
                        if (page==1) {
                            mSiteNames.clear();
                            mItems.clear();
                            mAllAgents.clear();
                        }
                        mAgentlist.clear();
                        ((BaseActivity) _mActivity).showWaitInfo(false);
                        List<AgentListBean.SitesEntity> sitesEntityList = agentListBean.getSites();
                        if (!sitesEntityList.isEmpty()) {
                            for (AgentListBean.SitesEntity sitesEntity : sitesEntityList) {
                                String siteName = sitesEntity.getName();
                                String siteId = sitesEntity.getId();
                                String timeZone = sitesEntity.getTimezone();
                                List<AgentListBean.SitesEntity.AgentListEntity> agentListEntityList = sitesEntity.getAgentList();
                                if (agentListEntityList == null) {
                                    AgentModel agentModel = new AgentModel("", "", siteName, siteId, timeZone);
                                    agentModel.setGatewayId("");
                                    mAgentlist.add(agentModel);
                                } else {
                                    for (AgentListBean.SitesEntity.AgentListEntity agentListEntity : agentListEntityList) {
                                        String aid = agentListEntity.getAgentId();
                                        String gid = agentListEntity.getAlias();
                                        AgentModel agentModel = new AgentModel(aid, gid, siteName, siteId, timeZone);
                                        agentModel.setGatewayId(agentListEntity.getGatewayId());
                                        agentModel.setVersion(sitesEntity.getVersion());
                                        mAgentlist.add(agentModel);
                                    }
                                }
                            }
                        }
                        initRvList();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ((BaseActivity) _mActivity).showWaitInfo(false);
                        throwable.printStackTrace();
                        if (page > 1 && SiteNameFragment.this.page == page) {
                            SiteNameFragment.this.page--;
                        }
                        mAgentlist.clear();
                        initRvList();
                    }
                });
    }
}
